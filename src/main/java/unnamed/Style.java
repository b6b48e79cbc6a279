package unnamed;

/**
 * The value of a RenderState style slot.
 */
public abstract class Style {
}
