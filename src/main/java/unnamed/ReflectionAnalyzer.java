package unnamed;

import guru.nidi.graphviz.model.Link;
import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.model.MutableNode;
import guru.nidi.graphviz.model.MutableNodePoint;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Follows reflective use across jars: classes referenced by reflecting nodes get their subclasses
 * found, jdeps is rerun on the grown class set, and the discovered edges are written back into the
 * dot graphs.
 */
public class ReflectionAnalyzer {

    private String workDir;

    private DotGraphStore dotStore;
    private String classpath;
    private String compoundJarPath;
    private final LoggerQueueSingleton logger = LoggerQueueSingleton.getInstance();
    private JdepsRunner jdeps;

    private Map<ReflectionKey, Set<ReflectionKey>> reflectionSubclasses = new HashMap<>();
    private boolean hadErrors = false;
    private AnalysisSettings settings;
    private Map<String, Map<String, MutableNode>> nodeCache = new HashMap<>();
    public Set<String> reflectiveClasses;
    private Set<String> seenClasses = new HashSet<>();

    public Map<String, Set<String>> reflectionGraph = new HashMap<>();

    private boolean isClassFile(Path path) {
        return path.getFileName().toString().endsWith(".class");
    }

    public ReflectionAnalyzer(String workDir, String classpath, String compoundJarPath, File file, AnalysisSettings settings, DotGraphStore dotStore) {
        this.workDir = workDir;
        this.dotStore = dotStore;
        this.classpath = classpath;
        this.compoundJarPath = compoundJarPath;
        jdeps = new JdepsProcess(file, logger);
        this.settings = settings;

        // collect the names of the classes already extracted to the compound directory
        try (Stream<Path> paths = Files.walk(Paths.get(getCompoundJarDir()))) {
            Path root = Paths.get(getCompoundJarDir());
            // Turns each relative path into a dotted class name, so "a/b/C.class" under the root
            // becomes "a.b.C"; these names seed the set jdeps is run with.
            this.seenClasses = paths
                    .filter(Files::isRegularFile)
                    .filter(path -> isClassFile(path))
                    .map(path -> root.relativize(path)
                            .toString().replace(".class", "").replace(File.separator, "."))
                    .collect(Collectors.toSet());

        } catch (IOException e) {
            // A failed walk leaves seenClasses empty; the analysis still runs, but analyze then
            // reports errors.
            logger.safeLogInfo(": could not traverse app files: " + e.getMessage(), ReflectionAnalyzer.class);
            hadErrors = true;
        }
    }

    /*
    This method loops over all dots that use the java.lang.reflect package and looks for the classes that are
    referenced by nodes which also depend on java.lang.reflect.
    The subclasses of those classes are collected from their jars; while new classes are found, jdeps is run again
    and the dots are reloaded.
     */
    public boolean analyze() throws IOException {

        HashMap<String, ReflectionKey> requestedClasses = new HashMap<>();
        HashMap<String, ReflectionKey> allFoundKeys = new HashMap<>();
        HashMap<String, ReflectionKey> foundInCurrentRound = new HashMap<>();

        Map<ReflectionKey, Set<ReflectionKey>> edges = new HashMap<>();
        reflectiveClasses = new HashSet<>();
        boolean keepLooking = true;

        while (keepLooking) {
            //while the reflection classes' subclasses have some jars to check:

            keepLooking = false;

            boolean didFindSomething = false;

            for (String dotPath : dotStore.graphs.keySet()) {

                // rt.jar, jmod and summary dots are skipped because they almost always mention
                // java.lang.reflect and would flood the candidate set.
                boolean skipFrequentJar = dotPath.endsWith("rt.jar.dot") || dotPath.endsWith("summary.dot") || dotPath.endsWith("jmod.dot");

                if (!skipFrequentJar && FileUtils.readFileToString(new File(dotPath), StandardCharsets.UTF_8.name()).contains("java.lang.reflect")) {
                    // Every dot is processed even after a hit, since each may request classes from
                    // other jars within the same round.
                    didFindSomething |= processJar(requestedClasses, allFoundKeys, foundInCurrentRound, dotPath);
                }
            }

            // The loop ends only in a round that adds no new subclass keys; allFoundKeys only
            // grows, so repeated classes cannot keep it running.
            keepLooking = didFindSomething;

            if (keepLooking) {

                try {
                    jdeps.run(this.classpath, seenClasses);
                    // Graphs and the node cache are dropped together, since cached nodes belong to
                    // the old graphs and would point into stale objects after reload.
                    dotStore.graphs.clear();
                    nodeCache.clear();
                    DotWriter.loadDots(jdeps.getOutputPath().toString(), dotStore);
                } catch (Exception e) {
                    logger.safeLogInfo(": running jdeps and updating dots failed: " + e.getMessage(), ReflectionAnalyzer.class);
                    hadErrors = true;
                }

                // Runs after the reload so the compound graph holds the newly found classes'
                // outgoing links.
                collectEdges(foundInCurrentRound, edges); // add the new edges
                // Edges for a class are collected only once, in the round right after it was
                // found.
                foundInCurrentRound = new HashMap<>(); //zero the new key sets before the next round
            }
        }

        reflectionSubclasses.forEach((key, value) -> {
            reflectionGraph.putIfAbsent(key.className(), new HashSet<>());
            reflectionGraph.get(key.className()).addAll(value.stream().map(ReflectionKey::className).collect(Collectors.toList()));
        });

        // Subclass edges are merged into the collected edges of the same source key.
        reflectionSubclasses.forEach((key, value) -> edges.computeIfAbsent(key, k -> new HashSet<>()).addAll(value));

        addEdges(edges);

        dotStore.writeGraphs();
        // The temporary compound dot is deleted after writing, so it is not treated as a real jar
        // graph later.
        new File(dotStore.dotDirectory + File.separator + File.separator + "compound_reflection_jar.dot").delete();

        // True means some step failed, not that analysis succeeded.
        return hadErrors;

    }

    /*
    This searches the dot file for the relevant reflection nodes. It only collects those nodes that
    reference both "java.lang.reflect" and other class nodes which are not part of "rt.jar".
    The classes those nodes reference are then checked for subclasses (in "collectSubclasses"), through their jars.
     */
    private boolean processJar(Map<String, ReflectionKey> requestedClasses, Map<String, ReflectionKey> allFoundKeys, Map<String, ReflectionKey> foundInCurrentRound, String file) {
        MutableGraph graph = null;

        try {
            graph = dotStore.readGraph(file);
        } catch (Exception ignored) {
        }

        if (graph == null) {
            logger.safeLogInfo("failed to load graph for " + file, ReflectionAnalyzer.class);
            hadErrors = true;
            return false;
        }

        HashSet<MutableNodePoint> reflectionNodes = new HashSet<>();
        HashSet<MutableNodePoint> reflectionCandidate = new HashSet<>();
        Set<MutableNodePoint> desiredNodes = new HashSet<>();

        Map<MutableNodePoint, Set<MutableNodePoint>> reverseMap = new HashMap<>();

        //collect nodes that connect both to "java.lang.reflect" and to other class nodes
        graph.nodes().stream()
                .map(MutableNode::links)
                .flatMap(Collection::stream)
                .forEach(link -> {
                    MutableNodePoint u = (MutableNodePoint) link.from();
                    MutableNodePoint v = (MutableNodePoint) link.to();
                    String vLabel = v.node().label().toString();
                    // Labels with "(" are taken as class nodes; rt.jar targets are excluded since
                    // their subclasses are not searched.
                    if (vLabel.contains("(")&&!vLabel.contains("rt.jar")) { // is class
                        reflectionCandidate.add(u);
                        reverseMap.putIfAbsent(u, new HashSet<>());
                        reverseMap.get(u).add(v);
                        // Links arrive in any order, so a node qualifies when both kinds of links
                        // are seen, whichever comes first; both branches check the other set.
                        if (reflectionNodes.contains(u)) {
                            desiredNodes.add(u);
                        }
                    }

                    if (vLabel.contains("java.lang.reflect")) {
                        reflectionNodes.add(u);
                        if (reflectionCandidate.contains(u)) {
                            desiredNodes.add(u);
                        }
                    }
                });

        // Stores raw labels, not the normalized class names used for keys below.
        reflectiveClasses.addAll(desiredNodes.stream().map(m -> m.node().label().toString()).collect(Collectors.toList()));

        //the targets of the desired nodes -> we would like their subclasses.
        Set<MutableNodePoint> nodes = reverseMap.entrySet().stream()
                .filter(x -> desiredNodes.contains(x.getKey()))
                .map(Map.Entry::getValue)
                .flatMap(Set::stream)
                .collect(Collectors.toSet());

        Set<String> newJarsUris = new HashSet<>();

        nodes.forEach(x -> {
            String label = DotGraphStore.normalizeLabel(x.node().label().toString());
            String className = DotGraphStore.extractClassName(label).trim();
            // Each class is requested once over the whole analysis, not once per round.
            if (!requestedClasses.containsKey(className)) {
                String jarUri;
                // A class already found as a subclass keeps the jar it was found in, which can
                // differ from what its label says, e.g. the compound jar.
                if (allFoundKeys.containsKey(className)) {
                    ReflectionKey key = allFoundKeys.get(className);
                    jarUri = key.jarName;
                    requestedClasses.put(className, key);
                } else {
                    jarUri = DotGraphStore.extractJarName(label);
                    requestedClasses.put(className, new ReflectionKey(jarUri, className));
                }
                newJarsUris.add(jarUri);
            }
        });

        boolean updated = false;
        for (String jarUri : newJarsUris) {
            int foundKeysBefore = allFoundKeys.size();
            Collection<ReflectionKey> subclasses = collectSubclasses(jarUri, requestedClasses);

            // Only keys not seen before count, so "updated" marks real growth rather than
            // rediscovery.
            subclasses.stream().filter(key -> !allFoundKeys.containsKey(key.className())).forEach(key -> {
                foundInCurrentRound.put(key.className(), key);
                allFoundKeys.put(key.className(), key);
                // Adding to seenClasses makes the next jdeps run include the new subclass.
                seenClasses.add(key.className());
            });

            // Size comparison works because allFoundKeys only gains entries here.
            updated |= allFoundKeys.size() != foundKeysBefore;
        }

        return updated;
    }

    /*
   This method collects, from the compound graph, the edges that need to be connected
    */
    private void collectEdges(Map<String, ReflectionKey> foundInCurrentRound, Map<ReflectionKey, Set<ReflectionKey>> result) {
        Optional<MutableGraph> compoundGraph = findCompoundGraph();

        if (!compoundGraph.isPresent()) {
            return;
        }

        MutableGraph mutableGraph = compoundGraph.get();
        for (MutableNode node : mutableGraph.nodes()) {
            String className = node.label().toString();
            className = DotGraphStore.extractClassName(className).trim();
            ReflectionKey key = foundInCurrentRound.get(className);
            if (key == null) {
                continue;
            }
            // Lookup is by class name, so this holds unless the key's own name differs from its
            // map key.
            if (key.className().equals(className)) {
                Collection<Link> links = node.links();
                for (Link edge : links) {
                    MutableNode target = ((MutableNodePoint) edge.to()).node();
                    String targetLabel = target.label().toString();
                    String targetClassName = DotGraphStore.extractClassName(targetLabel).trim();
                    ReflectionKey targetKey = new ReflectionKey(DotGraphStore.extractJarName(targetLabel), targetClassName);
                    result.putIfAbsent(key, new HashSet<>());
                    result.get(key).add(targetKey);
                }
            }
        }
    }

    /*
   This method adds the edges from the earlier map to their correct graphs
    */
    private void addEdges(Map<ReflectionKey, Set<ReflectionKey>> edges) {
        Optional<MutableGraph> compoundGraph = findCompoundGraph();
        if (!compoundGraph.isPresent()) {
            return;
        }
        MutableGraph compound = compoundGraph.get();
        for (Map.Entry<ReflectionKey, Set<ReflectionKey>> entry : edges.entrySet()) {
            ReflectionKey source = entry.getKey();
            Set<ReflectionKey> targets = entry.getValue();


            /*
                Add nodes if they don't exist
             */
            // Sources whose jar has no loaded graph are skipped, as targets are below.
            MutableGraph sourceGraph = findGraph(source.jarName);
            if (sourceGraph == null) {
                continue;
            }
            MutableNode sourceNode;
            Optional<MutableNode> optionalSourceNode = findNode(sourceGraph, source.className());
            if (optionalSourceNode.isPresent()) {
                sourceNode = optionalSourceNode.get();
            } else {
                // Falls back to the compound graph's node, relabels it with the bare class name
                // and moves it into the jar's graph; get() assumes the compound graph has it.
                sourceNode = findNode(compound, source.className()).get();
                sourceNode.setLabel(source.className());
                sourceGraph.add(sourceNode);
            }

            // Add links from found nodes to other nodes that can be found, if needed cross-graph.
            for (ReflectionKey target : targets) {
                // Targets whose jar has no loaded graph are skipped instead of failing.
                MutableGraph targetGraph = findGraph(target.jarName);
                if (targetGraph == null) {
                    continue;
                }

                MutableNode targetNode;
                Optional<MutableNode> optionalTargetNode = findNode(targetGraph, target.className());
                if (optionalTargetNode.isPresent()) {
                    targetNode = optionalTargetNode.get();
                } else {
                    targetNode = findNode(compound, target.className()).get();
                    targetNode.setLabel(target.className());
                    targetGraph.add(targetNode);
                }
                // Links may cross graphs, since source and target can live in different jar dots.
                sourceNode.addLink(targetNode);
            }
        }
    }

    private Optional<MutableNode> findNode(MutableGraph graph, String nodeUri) {
        MutableNode node = null;
        if (graph != null) {
            String graphName = graph.label().toString();


            // The cache is keyed by graph label, then node label; a graph reloaded under the same
            // label must have its cache cleared first, as analyze does.
            nodeCache.putIfAbsent(graphName, new HashMap<>());

            Map<String, MutableNode> graphCache = nodeCache.get(graphName);

            if (graphCache.containsKey(nodeUri)) {
                node = graphCache.get(nodeUri);
            } else {
                node = searchGraph(graphCache, nodeUri, graph);
            }
        }
        return Optional.ofNullable(node);
    }


    /**
     * Searches for the MutableNode corresponding to the given nodeUri
     * in the given MutableGraph and puts it in the given graphCache for faster later lookup.
     * It will only find the first occurrence.
     * Returns null if not found.
     *
     * @param graphCache The graph cache.
     * @param nodeUri    The captured node uri.
     * @param g          The graph to search in.
     * @return The MutableNode or null if not found.
     */
    private static MutableNode searchGraph(Map<String, MutableNode> graphCache, String nodeUri, MutableGraph g) {
        Set<String> visitedNodes = new HashSet<>();

        // Breadth-first from root nodes only; a node reachable from no root is never found.
        Queue<MutableNode> queue = new LinkedList<>(g.rootNodes());

        while (!queue.isEmpty()) {
            MutableNode n = queue.poll();

            String nodeLbl = n.label().toString();
            // Visited by label, so two nodes sharing a label are treated as one.
            if (visitedNodes.contains(nodeLbl)) {
                continue;
            }

            if (nodeLbl.equals(nodeUri)) {
                // Only hits are cached; misses are searched again on every call.
                graphCache.put(nodeUri, n);
                return n;
            }

            visitedNodes.add(nodeLbl);

            for (Link link : n.links()) {
                if (link.to() instanceof MutableNodePoint) {
                    queue.add(((MutableNodePoint) link.to()).node());
                }
            }
        }

        return null;
    }

    /**
     * Finds the graph of the compound jar.
     * If not present, return empty.
     *
     * @return The MutableGraph or empty.
     */
    private Optional<MutableGraph> findCompoundGraph() {
        for (Map.Entry<String, MutableGraph> entry : dotStore.graphs.entrySet()) {
            if (entry.getKey().contains("eua-compound-jar")) {
                return Optional.of(entry.getValue());
            }
        }

        return Optional.empty();
    }

    /**
     * Looks up the already loaded graph with the given name in the dots store.
     *
     * @param name The graph name to be looked up.
     * @return The graph with the given name, or null if the store has none.
     */
    private MutableGraph findGraph(String name) {
        // A real file path is mapped either directly, when it is a dot file, or to the dot named
        // after the jar's file name in the dot directory.
        if (new File(name).exists()) {
            if (name.endsWith(".dot")) {
                return dotStore.graphs.get(name);
            }
            return dotStore.graphs.get((dotStore.dotDirectory + new File(name).getName() + ".dot").replace("\\\\", "\\").replace("//", "/"));
        }

        // Plain names such as "eua-compound-jar" resolve to "<dotDirectory>/<name>.dot"; the File
        // constructor folds the doubled separator.
        return dotStore.graphs.get(new File(dotStore.dotDirectory + File.separator + File.separator + name + ".dot").toString());
    }

    private String getCompoundJarDir() {
        return this.workDir + File.separator + File.separator + "compound_reflection_jar";
    }

    /**
     * Collects the subclasses of the found classes that belong to the given jar.
     * Populates a map of class -> its subclasses.
     *
     * @param name         The name of the jar whose classes are checked.
     * @param currentFound The currently found extracted class instantiations from all dot files.
     * @return A collection of the found subclasses.
     */
    private Collection<ReflectionKey> collectSubclasses(String name, Map<String, ReflectionKey> currentFound) {
        Set<ReflectionKey> foundSubclasses = new HashSet<>();
        // Only requested classes whose key names this jar are passed to the finder, so one jar is
        // opened per call.
        List<ReflectionKey> classesInJar = currentFound.values().stream()
                .filter(s -> s.jarName.equals(name))
                .collect(Collectors.toList());
        if (!classesInJar.isEmpty()) {
            try {
                // Matched by suffix against classpath entries; the first entry ending with the
                // name wins.
                Optional<String> jar = Arrays.stream(classpath.split(File.pathSeparator)).filter(s -> s.endsWith(name)).findFirst();
                if (!jar.isPresent()) { // if it is not the compound jar, return.
                    // The compound jar is not on the classpath, so its path is supplied
                    // explicitly.
                    if (name.equals("eua-compound-jar")) {
                        jar = Optional.of(compoundJarPath);
                    } else {
                        logger.safeLogInfo(": jar not found in classpath: " + name, ReflectionAnalyzer.class);
                        return new HashSet<>();
                    }
                }
                Map<ReflectionKey, Set<ReflectionKey>> subclassMap = new SubclassFinder(settings).findSubclasses(jar.get(), classesInJar);
                subclassMap.values().forEach(foundSubclasses::addAll);
                subclassMap.forEach((key, value) -> {
                    // Merges across calls so subclasses of one class from several jars accumulate.
                    reflectionSubclasses.putIfAbsent(key, new HashSet<>());
                    reflectionSubclasses.get(key).addAll(value);
                }); // keep the ones we've processed

            } catch (IOException e) {
                logger.safeLogInfo(": failed to get class subclasses of jar : " + name, ReflectionAnalyzer.class);
                hadErrors = true;
            }
        }

        return foundSubclasses;
    }
}
