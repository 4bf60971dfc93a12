/*
 * Builds a small library jar and an app that reflects on a library class, runs jdeps to get DOT
 * dependency graphs, and checks that ReflectionAnalyzer finds the subclasses reachable from the
 * reflected base class and writes them into those graphs. The JDK tools javac, jar and jdeps run
 * in-process through ToolProvider, and all files live in one static temporary directory shared by
 * every test. Further tests check the DotGraphStore label parsing and SubclassFinder on their own.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.spi.ToolProvider;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReflectionAnalyzerTest {

    @TempDir
    static Path dir;
    static String libJar;
    static String appClasses;

    private static void tool(String name, String... args) {
        // Fails with the tool's name as the message unless the tool exits 0; orElseThrow fails if
        // the JDK lacks the tool.
        assertEquals(0, ToolProvider.findFirst(name).orElseThrow().run(System.out, System.err, args), name);
    }

    private static String source(String name, String code) throws IOException {
        Path file = dir.resolve("src").resolve(name);
        Files.createDirectories(file.getParent());
        // Returns the written path as a string so it can go straight to javac.
        return Files.writeString(file, code).toString();
    }

    /** lib.jar holds lib.Base, lib.Impl1 extends it and lib.sub.Impl2 extends lib.Impl1; app.Main reflects on lib.Base. */
    @BeforeAll
    static void buildJars() throws IOException {
        String lib = dir.resolve("lib").toString();
        tool("javac", "-d", lib,
                source("Base.java", "package lib; public class Base { public void run() {} }"),
                source("Impl1.java", "package lib; public class Impl1 extends Base { public void run() { System.out.println(); } }"),
                source("Impl2.java", "package lib.sub; public class Impl2 extends lib.Impl1 {}"));
        libJar = dir.resolve("lib.jar").toString();
        tool("jar", "cf", libJar, "-C", lib, ".");
        // The app classes sit in compound_reflection_jar under work, and work is also the
        // analyzer's working directory.
        appClasses = dir.resolve("work/compound_reflection_jar").toString();
        // Main only calls run on lib.Base through reflection on a class named at run time, so no
        // subclass is named anywhere in the app.
        tool("javac", "-cp", libJar, "-d", appClasses, source("Main.java", "package app; public class Main {"
                + " public static void main(String[] a) throws Exception {"
                + " lib.Base.class.getMethod(\"run\").invoke(Class.forName(a[0]).getDeclaredConstructor().newInstance()); } }"));
    }

    /** Runs jdeps on the roots into the dot folder, analyses its dots and checks the subclasses found for lib.Base. */
    private static void analyze(String dots, String... roots) throws Exception {
        String classpath = appClasses + File.pathSeparator + libJar;
        // -verbose:class gives class-level edges, and -dotoutput writes one .dot file per analysed
        // archive into the dots folder.
        String[] jdeps = {"-verbose:class", "-dotoutput", dots, "-cp", classpath};
        tool("jdeps", Stream.concat(Stream.of(jdeps), Stream.of(roots)).toArray(String[]::new));
        // The store is given the folder with a trailing separator.
        DotGraphStore store = new DotGraphStore(dots + File.separator);
        DotWriter.loadDots(dots, store);

        ReflectionAnalyzer analyzer = new ReflectionAnalyzer(dir.resolve("work").toString(), classpath, appClasses,
                new File(dots), new AnalysisSettings(), store);

        // analyze must return false, and the graph must map lib.Base to both its direct subclass
        // and the indirect one in another package.
        assertFalse(analyzer.analyze());
        assertEquals(Map.of("lib.Base", Set.of("lib.Impl1", "lib.sub.Impl2")), analyzer.reflectionGraph);
    }

    @Test
    void analyzeAddsTheSubclassEdgesToTheJarGraph() throws Exception {
        String dots = dir.resolve("dots").toString();
        analyze(dots, appClasses, libJar);

        // lib.jar.dot is the graph jdeps wrote for lib.jar; the analyzer must add an edge there
        // from lib.Base to each subclass and also write eua-compound-jar.dot.
        String libDot = Files.readString(Path.of(dots, "lib.jar.dot"));
        assertTrue(libDot.contains("\"lib.Base\" -> \"lib.Impl1\""), libDot);
        assertTrue(libDot.contains("\"lib.Base\" -> \"lib.sub.Impl2\""), libDot);
        assertTrue(Files.isRegularFile(Path.of(dots, "eua-compound-jar.dot")));
        // jdeps run on the app alone leaves lib.jar, where the found edges start, without a graph
        analyze(dir.resolve("app-dots").toString(), appClasses);
    }

    @Test
    void labelHelpersSplitJdepsLabels() {
        // Surrounding spaces and quotes are stripped, leaving "class (jar)".
        String label = DotGraphStore.normalizeLabel(" \"lib.Base (lib.jar)\" ");
        assertEquals("lib.Base (lib.jar)", label);
        // The class name is the text before the bracketed jar and the jar name the text inside the
        // brackets; a label without brackets keeps the whole text as the class and gives an empty
        // jar name.
        assertEquals("lib.Base", DotGraphStore.extractClassName(label));
        assertEquals("lib.jar", DotGraphStore.extractJarName(label));
        assertEquals("lib.Base", DotGraphStore.extractClassName("lib.Base"));
        assertEquals("", DotGraphStore.extractJarName("lib.Base"));
    }

    @Test
    void subclassFinderFollowsIndirectSubclassesAndRejectsAnUnreadableJar() throws Exception {
        ReflectionKey base = new ReflectionKey("lib.jar", "lib.Base");
        ReflectionKey impl1 = new ReflectionKey("lib.jar", "lib.Impl1");
        SubclassFinder finder = new SubclassFinder(new AnalysisSettings());

        // From Impl1 only Impl2 is found, while from Base both Impl1 and Impl2 are, so indirect
        // subclasses are followed.
        assertEquals(Map.of(impl1, Set.of(new ReflectionKey("lib.jar", "lib.sub.Impl2"))),
                finder.findSubclasses(libJar, List.of(impl1)));
        assertEquals(2, finder.findSubclasses(libJar, List.of(base)).get(base).size());
        // A Java source file is not a readable jar, so findSubclasses throws IOException.
        assertThrows(IOException.class, () -> finder.findSubclasses(dir.resolve("src/Base.java").toString(), List.of(base)));
    }
}
