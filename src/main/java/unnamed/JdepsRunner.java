package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.Set;

/**
 * Runs jdeps on a set of classes and writes its dot graphs to an output directory.
 */
public interface JdepsRunner {

    void run(String classpath, Set<String> classNames) throws IOException, InterruptedException;

    /**
     * The directory jdeps writes its dot output to.
     */
    File getOutputPath();
}
