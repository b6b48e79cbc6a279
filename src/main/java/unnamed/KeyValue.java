package unnamed;

/**
 * A pair of two values, like Kotlin's Pair: a map key and its value, or a read result and its lock
 * flag.
 */
public final class KeyValue {
    public final Object first;
    public final Object second;

    public KeyValue(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    public final String toString() {
        return "(" + this.first + ", " + this.second + ")";
    }
}
