package org.lorlerix.utils;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.lorlerix.utils.logger.LoggerFactory;

/**
 * Runs command line tools in a project folder.
 */
public class Cli {
    private static final Logger logger = LoggerFactory.getLogger(Cli.class);

    /**
     * Returns the command followed by its parameters, split at spaces.
     */
    public String[] getCommandParams(String type, String params) {
        // Splits on single spaces: "godep restore -v" gives three parts, double spaces give empty
        // arguments, and quoted arguments that contain spaces are split apart.
        return (type + " " + params).split(" ");
    }

    /**
     * Runs the command in the directory with its output discarded. True only for exit code 0.
     */
    public boolean runCmdWithoutOutput(String directory, String[] args) {
        try {
            Process process = new ProcessBuilder(args)
                    .directory(new File(directory))
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            // Blocks until the process exits, with no timeout.
            return process.waitFor() == 0;
        } catch (IOException e) {
            logger.warn("Can't run '{}': {}", String.join(" ", args), e.getMessage());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it; the run counts as failed.
            Thread.currentThread().interrupt();
        }
        return false;
    }
}
