/*
 * Tests two Go dependency readers against files written into a fresh temporary directory: one
 * reads Godeps/Godeps.json, the other vendor/vendor.json, and each turns the entries into
 * DependencyInfo objects with versions, groups, hashes and parent-child links. Each test writes
 * its input first and then calls getDependencies or collectDependencies with the directory path,
 * so the files present there decide the outcome. An empty directory is used to check the error
 * messages, and the runtime test checks that collection creates the manifest files itself.
 */
package org.lorlerix.agent.dependency.resolver.go;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lorlerix.agent.api.model.DependencyInfo;

class GoDependencyManagerTest {

    @TempDir
    Path dir;

    /**
     * Swaps single quotes for double quotes so the JSON can be written inside Java strings; an
     * apostrophe inside a value would be swapped too. Parent folders such as Godeps are created
     * first because the temporary directory starts empty.
     */
    private void write(String name, String json) throws IOException {
        Files.createDirectories(dir.resolve(name).getParent());
        Files.writeString(dir.resolve(name), json.replace('\'', '"'));
    }

    /**
     * Keys the result by artifact id; Collectors.toMap throws IllegalStateException if two
     * dependencies share one, so each case must use distinct import paths.
     */
    private static Map<String, DependencyInfo> byName(List<DependencyInfo> dependencies) {
        return dependencies.stream().collect(Collectors.toMap(DependencyInfo::getArtifactId, Function.identity()));
    }

    @Test
    void godepReadsGodepsJson() throws Exception {
        // Each Comment value ends in a "-count-gHash" suffix that the test expects to be cut off:
        // "v1.2-3-gabc1234" becomes "v1.2", while "v1.0-rc1-5-gdef5678" keeps its own "-rc1" and
        // becomes "v1.0-rc1"; the third entry has no Comment at all.
        write("Godeps/Godeps.json", "{'Deps': ["
                + "{'ImportPath': 'github.com/gorilla/mux', 'Comment': 'v1.2-3-gabc1234', 'Rev': 'abc1234ffff'},"
                + "{'ImportPath': 'github.com/gorilla/mux/sub', 'Comment': 'v1.0-rc1-5-gdef5678', 'Rev': 'def5678aaa'},"
                + "{'ImportPath': 'golang.org/x', 'Rev': '1234567890'}]}");

        Map<String, DependencyInfo> found = byName(new GoDependencyManagerGODEP(false, false, true).getDependencies(dir.toString()));

        DependencyInfo mux = found.get("github.com/gorilla/mux");
        assertEquals("v1.2", mux.getVersion());
        // For a three-segment path the group is expected to be the second segment, while the
        // two-segment path below gets its first segment.
        assertEquals("gorilla", mux.getGroupId());
        assertEquals("4f133329da70e78222e20ba70ce23fb9c445faf9", mux.getSha1());
        DependencyInfo sub = found.get("github.com/gorilla/mux/sub");
        assertEquals("v1.0-rc1", sub.getVersion());
        // The sub path extends the mux path, so it is expected to be mux's only child, yet it
        // still appears in the flat result because byName finds it.
        assertEquals(List.of(sub), List.copyOf(mux.getChildren()));
        DependencyInfo x = found.get("golang.org/x");
        // A missing Comment gives an empty version rather than null.
        assertEquals("", x.getVersion());
        assertEquals("golang.org", x.getGroupId());
        assertEquals("7eb72de07880569015bf1cedf0d736b5b6de43f6", x.getSha1());
    }

    @Test
    void govendorReadsVendorJsonAsATree() throws Exception {
        write("vendor/vendor.json", "{'package': ["
                + "{'path': 'github.com/a/b', 'revision': 'r1', 'version': 'v1.0.0'},"
                + "{'path': 'github.com/a/b/c', 'revision': 'r2'}]}");

        List<DependencyInfo> found = new GoDependencyManagerGOVENDOR(false, false, false).getDependencies(dir.toString());

        // The nested path makes this reader return one root with the child beneath it, unlike the
        // Godeps reader, whose list also holds the children.
        assertEquals(1, found.size());
        assertEquals("v1.0.0", found.get(0).getVersion());
        DependencyInfo child = found.get(0).getChildren().iterator().next();
        assertEquals("r2", child.getCommit());
        // With no version field the child's version stays null, and its revision is reported as
        // the commit.
        assertNull(child.getVersion());
    }

    @Test
    void missingFilesAreReported() {
        // Nothing is written in this test, so both readers run on an empty directory and must fail
        // with a message that names the file they looked for.
        Exception godep = assertThrows(Exception.class,
            () -> new GoDependencyManagerGODEP(false, false, false).getDependencies(dir.toString()));
        assertTrue(godep.getMessage().startsWith("Can't find Godeps.json"));
        Exception govendor = assertThrows(Exception.class,
            () -> new GoDependencyManagerGOVENDOR(false, false, false).getDependencies(dir.toString()));
        assertTrue(govendor.getMessage().startsWith("Can't find vendor.json"));
    }

    @Test
    void runtimeCollectionRunsGodepSaveAndGovendorInit() throws Exception {
        // With the second constructor flag set, the empty directory yields no dependencies, yet
        // Godeps.json must exist afterwards, so collection writes it before reading.
        assertTrue(new GoDependencyManagerGODEP(false, true, false).collectDependencies(dir.toString()).isEmpty());
        assertTrue(Files.isRegularFile(dir.resolve("Godeps/Godeps.json")));

        // The vendor reader is expected to behave the same way, leaving vendor/vendor.json behind.
        List<DependencyInfo> found = new GoDependencyManagerGOVENDOR(false, true, false).getDependencies(dir.toString());

        assertTrue(found.isEmpty());
        assertTrue(Files.isRegularFile(dir.resolve("vendor/vendor.json")));
    }
}
