package unnamed;

import java.util.Map;

import kotlin.collections.MapsKt;

/**
 * Kotlin's shared empty map.
 */
public final class MapConstants {
    public static final Map EMPTY_MAP = MapsKt.emptyMap();
}
