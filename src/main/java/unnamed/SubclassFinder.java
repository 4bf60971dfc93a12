/*
 * Reads every class file of a jar or directory with ASM and maps each supertype to the classes
 * that directly extend or implement it. It then walks that map breadth-first from each requested
 * class to collect all its transitive subclasses. The settings argument is ignored.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.objectweb.asm.ClassReader;

/**
 * Finds, in a jar or a folder of class files, the classes that extend or implement given classes,
 * directly or through other classes of that jar.
 */
public class SubclassFinder {

    /**
     * @param settings The analysis settings; no setting changes the search.
     */
    public SubclassFinder(AnalysisSettings settings) {
    }

    /**
     * Maps each requested key to the keys of its subclasses in the jar, under the requested key's
     * jar name.
     */
    public Map<ReflectionKey, Set<ReflectionKey>> findSubclasses(String jarPath, Collection<ReflectionKey> classes) throws IOException {
        Map<String, Set<String>> directSubclasses = new HashMap<>();
        for (byte[] classFile : readClassFiles(new File(jarPath))) {
            ClassReader reader = new ClassReader(classFile);
            // Interfaces and the superclass are handled alike. ASM returns a null super name only
            // for java/lang/Object.
            List<String> supertypes = new ArrayList<>(List.of(reader.getInterfaces()));
            if (reader.getSuperName() != null) {
                supertypes.add(reader.getSuperName());
            }
            for (String supertype : supertypes) {
                // Keys are dotted so they match ReflectionKey class names; for example, com/a/B
                // extending com/a/A gives com.a.A -> {com.a.B}.
                directSubclasses.computeIfAbsent(supertype.replace('/', '.'), k -> new HashSet<>())
                        .add(reader.getClassName().replace('/', '.'));
            }
        }

        Map<ReflectionKey, Set<ReflectionKey>> result = new HashMap<>();
        for (ReflectionKey key : classes) {
            Set<String> found = new HashSet<>();
            Deque<String> queue = new ArrayDeque<>(List.of(key.className()));
            while (!queue.isEmpty()) {
                // A class with no subclasses in the jar yields an empty set. found also serves as
                // the visited set, so a class reached twice is queued once. For C extends B
                // extends A, starting from A finds B, then C.
                for (String subclass : directSubclasses.getOrDefault(queue.poll(), Collections.emptySet())) {
                    if (found.add(subclass)) {
                        queue.add(subclass);
                    }
                }
            }
            // A requested class with no subclasses maps to an empty set rather than being left
            // out.
            result.put(key, found.stream().map(name -> new ReflectionKey(key.jarName, name)).collect(Collectors.toSet()));
        }
        return result;
    }

    private static List<byte[]> readClassFiles(File jar) throws IOException {
        List<byte[]> classFiles = new ArrayList<>();
        // A directory is walked recursively for .class files; any other path is opened as a zip.
        if (jar.isDirectory()) {
            try (Stream<Path> paths = Files.walk(jar.toPath())) {
                for (Path path : paths.filter(p -> p.toString().endsWith(".class")).collect(Collectors.toList())) {
                    classFiles.add(Files.readAllBytes(path));
                }
            }
            return classFiles;
        }
        try (ZipFile zip = new ZipFile(jar)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                if (entry.getName().endsWith(".class")) {
                    classFiles.add(zip.getInputStream(entry).readAllBytes());
                }
            }
        }
        return classFiles;
    }
}
