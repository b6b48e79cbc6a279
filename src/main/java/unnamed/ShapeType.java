package unnamed;

/**
 * The shape of a RenderState.
 */
public enum ShapeType {
    DEFAULT
}
