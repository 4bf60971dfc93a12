package org.lorlerix.agent.api.model;

/**
 * The ecosystem a dependency comes from.
 */
public enum DependencyType {
    /**
     * Go is the only ecosystem this enum names.
     */
    GO
}
