package unnamed;

/**
 * A window layout as delivered to consumers.
 */
public final class WindowLayoutResult {
    public final DisplayFeatures displayFeatures;

    public WindowLayoutResult(DisplayFeatures displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
