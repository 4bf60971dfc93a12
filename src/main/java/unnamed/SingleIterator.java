/*
 * Yields its element exactly once, even when it is null, then reports no more elements.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over one element.
 */
public class SingleIterator<T> implements Iterator<T> {

    private T element;
    private boolean done;

    public SingleIterator(T element) {
        this.element = element;
    }

    @Override
    public boolean hasNext() {
        return !done;
    }

    @Override
    public T next() {
        // A second call to next throws NoSuchElementException, as the Iterator contract requires.
        if (done) {
            throw new NoSuchElementException();
        }
        done = true;
        return element;
    }
}
