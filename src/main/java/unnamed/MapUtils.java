package unnamed;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Map functions of the Kotlin standard library, taking KeyValue pairs.
 */
public final class MapUtils {
    // A HashMap capacity that holds expectedSize entries without rehashing.
    public static int mapCapacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    public static void putAll(Map map, KeyValue[] pairs) {
        MapsKt.putAll(map, toPairs(pairs));
    }

    // An insertion-ordered map of the pairs; a later pair wins over an earlier one with the same
    // key.
    public static Map mapOf(KeyValue... pairs) {
        return MapsKt.mapOf(toPairs(pairs));
    }

    private static Pair[] toPairs(KeyValue[] pairs) {
        Pair[] out = new Pair[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            out[i] = new Pair(pairs[i].first, pairs[i].second);
        }
        return out;
    }
}
