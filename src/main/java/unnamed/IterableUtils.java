package unnamed;

import kotlin.collections.CollectionsKt;

/**
 * Iterable functions of the Kotlin standard library.
 */
public final class IterableUtils {
    // The size of a collection, or 10 for any other iterable: a capacity for a list built from it.
    public static int sizeOrDefault(Iterable items) {
        return CollectionsKt.collectionSizeOrDefault(items, 10);
    }
}
