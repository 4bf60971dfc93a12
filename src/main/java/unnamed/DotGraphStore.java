package unnamed;

import guru.nidi.graphviz.model.MutableGraph;
import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * The jdeps dot graphs of one directory, by file path, and helpers for jdeps node labels such as
 * "lib.Base (lib.jar)".
 */
public class DotGraphStore {

    /**
     * Public and mutable: DotWriter fills it directly, keyed by file path.
     */
    public final Map<String, MutableGraph> graphs = new HashMap<>();
    public final String dotDirectory;

    /**
     * @param dotDirectory The directory of the dot files, ending with a separator.
     */
    public DotGraphStore(String dotDirectory) {
        this.dotDirectory = dotDirectory;
    }

    /**
     * Returns the stored graph of the dot file, parsing and storing it when absent.
     */
    public MutableGraph readGraph(String path) throws IOException {
        // The path string is the cache key, so two spellings of the same file give two separate
        // graphs.
        MutableGraph graph = graphs.get(path);
        if (graph == null) {
            graph = Parser.read(new File(path));
            graphs.put(path, graph);
        }
        return graph;
    }

    /**
     * Writes each graph back to its dot file.
     */
    public void writeGraphs() throws IOException {
        for (Map.Entry<String, MutableGraph> entry : graphs.entrySet()) {
            // Writes every stored graph, changed or not, overwriting each file in UTF-8.
            Files.write(Paths.get(entry.getKey()), entry.getValue().toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Trims the label and drops surrounding quotes.
     */
    public static String normalizeLabel(String label) {
        String trimmed = label.trim();
        // Requiring length > 1 leaves a lone quote as it is. Example: "\"lib.Base (lib.jar)\""
        // gives lib.Base (lib.jar).
        if (trimmed.length() > 1 && trimmed.startsWith("\"") && trimmed.endsWith("\"")) {
            return trimmed.substring(1, trimmed.length() - 1);
        }
        return trimmed;
    }

    /**
     * Returns the text before " (", or the whole label when there is none.
     */
    public static String extractClassName(String label) {
        int index = label.indexOf(" (");
        // Example: "lib.Base (lib.jar)" gives "lib.Base".
        return index < 0 ? label : label.substring(0, index);
    }

    /**
     * Returns the text inside the last parentheses, or "" when there are none.
     */
    public static String extractJarName(String label) {
        int open = label.lastIndexOf('(');
        int close = label.lastIndexOf(')');
        // Example: "lib.Base (lib.jar)" gives "lib.jar"; with no "(", or a last ")" before the
        // last "(", the result is "".
        return open < 0 || close < open ? "" : label.substring(open + 1, close);
    }
}
