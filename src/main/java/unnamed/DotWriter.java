package unnamed;

import guru.nidi.graphviz.parse.Parser;

import java.io.File;
import java.io.IOException;

/**
 * Loads the dot files of a directory into a DotGraphStore.
 */
public final class DotWriter {

    private DotWriter() {
    }

    /**
     * Parses every *.dot file of the directory into the store's graphs, keyed by file path.
     */
    public static void loadDots(String directory, DotGraphStore store) throws IOException {
        File[] dots = new File(directory).listFiles((dir, name) -> name.endsWith(".dot"));
        // listFiles returns null when the path can't be listed as a directory; that becomes an
        // IOException.
        if (dots == null) {
            throw new IOException("Can't list dot files of " + directory);
        }
        for (File dot : dots) {
            // The key joins the directory and file name, and readGraph hits this cache only when
            // given that same path string.
            store.graphs.put(new File(directory, dot.getName()).getPath(), Parser.read(dot));
        }
    }
}
