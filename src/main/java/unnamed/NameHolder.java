/*
 * Holds one public, mutable set of strings and has no other behavior.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;

public final class NameHolder {
    /**
     * Starts empty, and adding a duplicate string leaves the set unchanged.
     */
    public Set<String> names = new HashSet<>();
}
