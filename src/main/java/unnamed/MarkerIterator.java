package unnamed;

import kotlin.jvm.internal.markers.KMappedMarker;

/**
 * Kotlin's marker for read-only collections and iterators.
 */
public interface MarkerIterator extends KMappedMarker {
}
