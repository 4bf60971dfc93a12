package org.lorlerix.agent.dependency.resolver.go;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.lorlerix.agent.api.model.DependencyInfo;
import org.lorlerix.utils.Cli;
import org.lorlerix.utils.FailErrorLevelHandler;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * The common part of the Go dependency managers: the steps each manager fills in, joined by
 * getDependencies, and the helpers that build their dependencies.
 */
public abstract class GoDependencyManagerAbstract {

    private final Logger logger = LoggerFactory.getLogger(GoDependencyManagerAbstract.class);

    protected final boolean ignoreSourceFiles;
    protected final boolean collectDependenciesAtRuntime;
    protected final boolean addSha1;
    protected final Cli cli = new Cli();
    protected final FailErrorLevelHandler failErrorLevelHandler = new FailErrorLevelHandler();
    protected final String fileSeparator = File.separator;

    /* --- Constructor --- */

    protected GoDependencyManagerAbstract(boolean ignoreSourceFiles, boolean collectDependenciesAtRuntime,
        boolean addSha1) {
        this.ignoreSourceFiles = ignoreSourceFiles;
        this.collectDependenciesAtRuntime = collectDependenciesAtRuntime;
        this.addSha1 = addSha1;
    }

    /* --- Public methods --- */

    /**
     * Returns the dependencies of the Go project in the directory. With improved resolving, the
     * pre-steps run first when runtime collection is on, then the dependencies file is parsed;
     * otherwise collectDependencies does the whole job.
     */
    public List<DependencyInfo> getDependencies(String directory) throws Exception {
        // Managers without improved resolving skip the pre-steps and the file lookup, so
        // collectDependencies alone must do all the work.
        if (!isImprovedResolving()) {
            return collectDependencies(directory);
        }
        if (collectDependenciesAtRuntime) {
            // Post-init runs only after init succeeded; a failed pre-step is logged but not fatal,
            // and parsing still goes on with whatever file is there.
            if (!preStepInit(directory)) {
                warnPreStepFailed(getInitErrorMessage());
            } else if (!preStepPostInit(directory)) {
                warnPreStepFailed(getPostInitErrorMessage());
            }
        }
        File dependenciesFile = getDependenciesFile(directory);
        // A missing dependencies file is the only failure here that throws; the subclass supplies
        // its message.
        if (dependenciesFile == null) {
            throw new Exception(getFileErrorMessage());
        }
        // Copies the parsed values into a new list, in the map's iteration order.
        return new ArrayList<>(parse(dependenciesFile).values());
    }

    public abstract String[] getBomPattern();

    /* --- Protected methods --- */

    protected abstract List<DependencyInfo> collectDependencies(String rootDirectory) throws Exception;

    protected abstract Map<String, DependencyInfo> parse(File file) throws IOException;

    protected abstract boolean isImprovedResolving();

    protected abstract boolean preStepInit(String directory);

    protected abstract boolean preStepPostInit(String directory);

    protected abstract File getDependenciesFile(String directory);

    protected abstract String getInitErrorMessage();

    protected abstract String getPostInitErrorMessage();

    protected abstract String getFileErrorMessage();

    /**
     * Returns the segment after the host, "gorilla" for github.com/gorilla/mux; a path of fewer
     * than three segments gives its first segment.
     */
    protected String getGroupId(String importPath) {
        // Example: "golang.org/x/net" gives "x"; "gopkg.in/yaml.v2" has two segments and gives
        // "gopkg.in"; an empty path gives "".
        String[] segments = importPath.split("/");
        return segments.length < 3 ? segments[0] : segments[1];
    }

    /**
     * When addSha1 is on, sets the SHA-1 of "artifactId@version", or of "artifactId@commit" when
     * there is no version.
     */
    protected void setSha1(DependencyInfo dependencyInfo) {
        if (addSha1) {
            String version = dependencyInfo.getVersion();
            // With neither version nor commit, the hashed text is "artifactId@null", since string
            // concatenation turns null into "null".
            String name = dependencyInfo.getArtifactId() + "@" +
                    (version != null && !version.isEmpty() ? version : dependencyInfo.getCommit());
            try {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(name.getBytes(StandardCharsets.UTF_8));
                dependencyInfo.setSha1(HexFormat.of().formatHex(digest));
            } catch (NoSuchAlgorithmException e) {
                // Every Java platform must provide SHA-1, so this is not expected to happen.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Puts the dependency under the registered dependency with the longest name that is a
     * "/"-prefix of its own, or in the list when there is none, and registers it under its name.
     */
    protected void setInHierarchyTree(List<DependencyInfo> dependencyInfos, Map<String, DependencyInfo> dependencyInfoMap,
        DependencyInfo dependencyInfo, String name) {
        DependencyInfo parent = null;
        // Tries "/"-prefixes from longest to shortest and stops at the first registered one.
        // Example: "a/b/c" tries "a/b", then "a". A parent must be registered before its
        // sub-packages arrive, or they land at the top level.
        for (int i = name.lastIndexOf('/'); parent == null && i > 0; i = name.lastIndexOf('/', i - 1)) {
            parent = dependencyInfoMap.get(name.substring(0, i));
        }
        if (parent == null) {
            dependencyInfos.add(dependencyInfo);
        } else {
            parent.getChildren().add(dependencyInfo);
        }
        // Registered even when nested, so deeper sub-packages can find it as their parent. A
        // repeated name replaces the map entry, but both instances stay in the tree.
        dependencyInfoMap.put(name, dependencyInfo);
    }

    /**
     * Returns every dependency of the list and, recursively, its children, keyed by artifact id.
     */
    protected Map<String, DependencyInfo> convertListToFlatMap(List<DependencyInfo> dependencyInfos) {
        Map<String, DependencyInfo> result = new LinkedHashMap<>();
        if (dependencyInfos != null) {
            for (DependencyInfo dependencyInfo : dependencyInfos) {
                // A later dependency with the same artifact id replaces the earlier value but
                // keeps the first insertion position, so a child sharing its parent's id replaces
                // the parent.
                result.put(dependencyInfo.getArtifactId(), dependencyInfo);
                // Depth-first: each parent comes before its subtree.
                result.putAll(convertListToFlatMap(new ArrayList<>(dependencyInfo.getChildren())));
            }
        }
        return result;
    }

    /* --- Private methods --- */

    private void warnPreStepFailed(String message) {
        logger.warn(message);
        // Besides the warning, the handler logs an error with type "preStep"; nothing is thrown.
        failErrorLevelHandler.handlefailErrorLevel("go.collectDependenciesAtRuntime = true but pre-step failed", logger,
            "preStep");
    }
}
