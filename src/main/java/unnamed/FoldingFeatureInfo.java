/*
 * Holds an immutable description of one folding feature, its bounds plus type and state values,
 * and checks the bounds in the constructor.
 */
package unnamed;

/**
 * A folding feature of a window: its bounds, its type and its current state.
 */
public final class FoldingFeatureInfo {

    public final Bounds bounds;

    public final FeatureType type;

    public final FeatureType state;

    public FoldingFeatureInfo(Bounds bounds, FeatureType type, FeatureType state) {
        this.bounds = bounds;
        this.type = type;
        this.state = state;
        // A zero-height line passes: left 0, top 300, right 800, bottom 300 is 800 wide. Only
        // bounds empty in both directions are rejected.
        if (bounds.right - bounds.left == 0 && bounds.bottom - bounds.top == 0) {
            Checks.fail("Bounds must be non zero");
            throw null;
        }
        // The feature must touch the left or top edge: left 10 with top 20 is rejected, while left
        // 0 passes.
        if (bounds.left != 0 && bounds.top != 0) {
            Checks.fail("Bounding rectangle must start at the top or left window edge for folding features");
            throw null;
        }
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        Class<?> cls = obj != null ? obj.getClass() : null;
        if (!FoldingFeatureInfo.class.equals(cls)) {
            return false;
        }
        FoldingFeatureInfo foldingFeatureInfo = (FoldingFeatureInfo) obj;
        if (!this.bounds.equals(foldingFeatureInfo.bounds)) {
            return false;
        }
        // Type and state are compared by reference, so equal features must share the same
        // FeatureType instances.
        return this.type == foldingFeatureInfo.type && this.state == foldingFeatureInfo.state;
    }

    public final int hashCode() {
        // Combines as (bounds*31 + type)*31 + state, over the same fields that equals compares.
        return this.state.hashCode() + ((this.type.hashCode() + (this.bounds.hashCode() * 31)) * 31);
    }

    public final String toString() {
        return FoldingFeatureInfo.class.getSimpleName() + " { " + this.bounds + ", type=" + this.type + ", state=" + this.state + " }";
    }
}
