/*
 * Static helper returning the shared empty iterator; the private constructor blocks instances.
 */
package unnamed;

import java.util.Collections;
import java.util.Iterator;

/**
 * Iterator helpers.
 */
public final class Iterators {

    private Iterators() {
    }

    public static <T> Iterator<T> empty() {
        return Collections.emptyIterator();
    }
}
