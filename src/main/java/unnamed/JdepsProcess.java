package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lorlerix.analysis.utils.LoggerQueueSingleton;

/**
 * Runs the JDK's jdeps on a compound folder of the named classes, so that the dot directory gets
 * "eua-compound-jar.dot" with their class-level dependencies.
 */
public class JdepsProcess implements JdepsRunner {

    /**
     * jdeps names its dot file after this folder, so renaming it changes the file readers must
     * look for.
     */
    private static final String COMPOUND_JAR = "eua-compound-jar";

    private final File dotDirectory;
    private final LoggerQueueSingleton logger;

    public JdepsProcess(File dotDirectory, LoggerQueueSingleton logger) {
        this.dotDirectory = dotDirectory;
        this.logger = logger;
    }

    /**
     * Copies the class files of the classes, found in the classpath's jars and folders, into a
     * new compound folder and runs jdeps on it; a failed run throws with jdeps' output.
     */
    @Override
    public void run(String classpath, Set<String> classNames) throws IOException, InterruptedException {
        // A fresh temp directory per run keeps earlier runs' copies out; nothing here deletes it.
        Path compound = Files.createDirectories(Files.createTempDirectory("jdeps").resolve(COMPOUND_JAR));
        for (String className : classNames) {
            // Example: "a.b.C" becomes "a/b/C.class". Only dots are replaced, so a nested class
            // must be given with "$".
            copyClass(classpath, className.replace('.', '/') + ".class", compound);
        }
        // Uses jdeps from the running Java installation, not from PATH; if it has no jdeps, start
        // throws IOException.
        String jdeps = Paths.get(System.getProperty("java.home"), "bin", "jdeps").toString();
        Process process = new ProcessBuilder(jdeps, "-verbose:class", "-cp", classpath,
                "-dotoutput", dotDirectory.getPath(), compound.toString())
                .redirectErrorStream(true)
                .start();
        // Reads all output before waitFor, with stderr merged in, so a full pipe can't stall
        // jdeps.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit throws with jdeps' combined output.
        if (process.waitFor() != 0) {
            throw new IOException("jdeps failed: " + output);
        }
        logger.safeLogInfo(": jdeps wrote the dots of " + classNames.size() + " classes", JdepsProcess.class);
    }

    @Override
    public File getOutputPath() {
        return dotDirectory;
    }

    /**
     * Copies the class file from the first classpath folder or jar that holds it.
     */
    private static void copyClass(String classpath, String entryName, Path compound) throws IOException {
        Path target = compound.resolve(entryName);
        // The first classpath entry holding the class wins; a class found nowhere is skipped
        // without error, so jdeps sees fewer classes.
        for (String entry : classpath.split(File.pathSeparator)) {
            File classFile = new File(entry, entryName);
            if (classFile.isFile()) {
                Files.createDirectories(target.getParent());
                Files.copy(classFile.toPath(), target);
                return;
            }
            // Any file entry is opened as a jar; one that isn't a zip makes ZipFile throw and ends
            // the run.
            if (new File(entry).isFile()) {
                try (ZipFile jar = new ZipFile(entry)) {
                    ZipEntry zipEntry = jar.getEntry(entryName);
                    if (zipEntry != null) {
                        Files.createDirectories(target.getParent());
                        Files.copy(jar.getInputStream(zipEntry), target);
                        return;
                    }
                }
            }
        }
    }
}
