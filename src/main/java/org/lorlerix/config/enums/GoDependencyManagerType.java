package org.lorlerix.config.enums;

/**
 * The Go dependency managers, each with the command that runs it.
 */
public enum GoDependencyManagerType {
    /**
     * The string is the tool's command name, returned by getType.
     */
    GO_DEP("godep"),
    GO_VENDOR("govendor");

    private final String type;

    GoDependencyManagerType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
