package unnamed;

/**
 * The shared style every RenderState slot starts with.
 */
public final class DefaultStyle extends Style {
    public static final DefaultStyle INSTANCE = new DefaultStyle();

    private DefaultStyle() {
    }
}
