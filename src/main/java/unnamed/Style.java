package unnamed;

/**
 * The value of a RenderState style slot. flags holds the flags shared by every style.
 */
public abstract class Style {
    public static final StyleFlags flags = new StyleFlags();
}
