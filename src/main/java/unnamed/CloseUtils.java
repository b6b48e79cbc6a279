package unnamed;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/**
 * Closing as Kotlin's use does it.
 */
public final class CloseUtils {
    // Closes the resource after the failure cause; a failure while closing is added to cause as
    // suppressed. A null resource is skipped.
    public static void closeFinally(Closeable resource, Throwable cause) {
        CloseableKt.closeFinally(resource, cause);
    }
}
