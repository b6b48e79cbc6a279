package unnamed;

/**
 * An entry of a RenderState, belonging to the node it was made for.
 */
public final class Entry {
    public final Node node;

    public Entry(Node node) {
        this.node = node;
    }

    public static final class Node {
        public final int id;

        public Node(int id) {
            this.id = id;
        }
    }
}
