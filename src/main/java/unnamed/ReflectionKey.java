/*
 * Identifies a class by jar name and dotted class name. Two keys are equal only when both strings
 * match, and hashCode hashes the same pair.
 */
package unnamed;

import java.util.Objects;

/**
 * A class, by its dotted name, and the jar it belongs to.
 */
public final class ReflectionKey {

    public final String jarName;
    private final String className;

    public ReflectionKey(String jarName, String className) {
        this.jarName = jarName;
        this.className = className;
    }

    public String className() {
        return className;
    }

    @Override
    public boolean equals(Object o) {
        // Both strings must be non-null, since equals dereferences them.
        return o instanceof ReflectionKey && jarName.equals(((ReflectionKey) o).jarName)
                && className.equals(((ReflectionKey) o).className);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jarName, className);
    }
}
