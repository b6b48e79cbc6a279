package unnamed;

/**
 * Argument checks.
 */
public final class Checks {
    // Always throws IllegalArgumentException with the message.
    public static void fail(String message) {
        throw new IllegalArgumentException(message);
    }
}
