package unnamed;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

/**
 * Collection functions of the Kotlin standard library.
 */
public final class CollectionUtils {
    // Joins the items with the separator. Null prefix, postfix and transform, with the mask 62,
    // stand for the defaults: no prefix or postfix, no limit, each item's toString.
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function1 transform, int defaults) {
        return CollectionsKt.joinToString(items, separator, prefix != null ? prefix : "", postfix != null ? postfix : "", -1, "...", transform);
    }

    // Throws NoSuchElementException on an empty list.
    public static <T> T first(List<? extends T> items) {
        return CollectionsKt.first(items);
    }

    public static <T> T firstOrNull(List<? extends T> items) {
        return CollectionsKt.firstOrNull(items);
    }

    public static <T> List<T> toList(Iterable<? extends T> items) {
        return CollectionsKt.toList(items);
    }

    // Keeps the iteration order.
    public static <T> Set<T> toSet(Iterable<? extends T> items) {
        return CollectionsKt.toSet(items);
    }

    // Throws unless there is exactly one item.
    public static <T> T single(Iterable<? extends T> items) {
        return CollectionsKt.single(items);
    }
}
