package unnamed;

import java.util.NoSuchElementException;

/**
 * Errors of iterators.
 */
public final class IterationErrors {
    // Always throws: next was called with no element left.
    public static void noMoreElements() {
        throw new NoSuchElementException();
    }
}
