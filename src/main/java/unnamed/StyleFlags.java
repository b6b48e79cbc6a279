package unnamed;

/**
 * The flags shared by every Style.
 */
public final class StyleFlags {
}
