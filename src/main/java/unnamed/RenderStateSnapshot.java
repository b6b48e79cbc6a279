/*
 * A mutable holder with no behaviour of its own: its ints start at 0, booleans at false, and style
 * and shape slots at null until set. The tags and entries collections start empty and can be
 * filled in place.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The values RenderState.copyFrom takes over.
 */
public final class RenderStateSnapshot {
    public int minTimestamp;
    public int maxTimestamp;
    public int minRank;
    public int maxRank;
    public int minDepth;
    public int maxDepth;
    public boolean visible;
    public boolean enabled;
    public Style backgroundStyle;
    public Style borderStyle;
    public Style textStyle;
    public Style iconStyle;
    public Style hoverStyle;
    public int zIndex;
    public int elevation;
    public Style focusStyle;
    public ShapeType shape;
    public Style pressedStyle;
    public boolean clipped;
    public Style disabledStyle;
    /**
     * Raw types, so any element, key or value type goes in unchecked.
     */
    public Set tags = new HashSet();
    public Map entries = new HashMap();
}
