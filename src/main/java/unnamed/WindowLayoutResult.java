package unnamed;

/**
 * A window layout as delivered to consumers.
 */
public final class WindowLayoutResult {
    public final mv displayFeatures;

    public WindowLayoutResult(mv displayFeatures) {
        this.displayFeatures = displayFeatures;
    }
}
