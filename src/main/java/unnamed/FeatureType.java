package unnamed;

/**
 * A folding feature's type (FOLD, HINGE) or state (FLAT, HALF_OPENED).
 */
public enum FeatureType {
    FOLD,
    HINGE,
    FLAT,
    HALF_OPENED
}
