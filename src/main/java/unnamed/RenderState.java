/*
 * Holds a mutable set of rendering attributes. It has paired min/max ranges, z-index and elevation
 * that start at Integer.MAX_VALUE, visible, enabled and clipped flags that start true, eight
 * styles that start as the shared DefaultStyle instance, a shape, a map of entries and a set of
 * tags. copyFrom overwrites all of them from a snapshot, and removeEntriesWithId prunes entries by
 * node id.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

public class RenderState {

  public int minTimestamp = Integer.MAX_VALUE;

  public int maxTimestamp = Integer.MAX_VALUE;

  public int minRank = Integer.MAX_VALUE;

  public int maxRank = Integer.MAX_VALUE;

  public int minDepth = Integer.MAX_VALUE;

  public int maxDepth = Integer.MAX_VALUE;



  public boolean visible = true;

  public boolean enabled = true;

  public Style borderStyle;

  public Style backgroundStyle;

  public Style textStyle;

  public Style iconStyle;

  public Style hoverStyle;

  public int zIndex = Integer.MAX_VALUE;

  public int elevation = Integer.MAX_VALUE;



  public Style focusStyle;

  public ShapeType shape = ShapeType.DEFAULT;

  public Style pressedStyle;

  public boolean clipped = true;

  public Style disabledStyle;

  public HashMap entries;

  public HashSet tags;

  public RenderState() {
    // Every style field points at this one shared instance, not at separate copies.
    Style emptyStyle = DefaultStyle.INSTANCE;

    this.borderStyle = emptyStyle;
    this.backgroundStyle = emptyStyle;
    this.textStyle = emptyStyle;
    this.iconStyle = emptyStyle;
    this.hoverStyle = emptyStyle;
    this.focusStyle = emptyStyle;
    this.pressedStyle = emptyStyle;
    this.disabledStyle = emptyStyle;

    this.entries = new HashMap<>();
    this.tags = new HashSet<>();
  }

  public void removeEntriesWithId(int id) {
    // Removing through the values iterator deletes the whole mapping from entries. Every entry
    // whose node id matches goes, and with no match the map is left unchanged.
    Iterator iter = entries.values().iterator();

    while (iter.hasNext()) {
      Entry entry = (Entry)iter.next();
      if (entry.node.id == id) {
        iter.remove();
      }
    }
  }

  public final void copyFrom(RenderStateSnapshot snapshot) {
    minTimestamp = snapshot.minTimestamp;
    maxTimestamp = snapshot.maxTimestamp;
    minRank = snapshot.minRank;
    maxRank = snapshot.maxRank;
    minDepth = snapshot.minDepth;
    maxDepth = snapshot.maxDepth;
    visible = snapshot.visible;
    enabled = snapshot.enabled;
    backgroundStyle = snapshot.backgroundStyle;
    borderStyle = snapshot.borderStyle;
    textStyle = snapshot.textStyle;
    iconStyle = snapshot.iconStyle;
    hoverStyle = snapshot.hoverStyle;
    zIndex = snapshot.zIndex;
    elevation = snapshot.elevation;
    focusStyle = snapshot.focusStyle;
    shape = snapshot.shape;
    pressedStyle = snapshot.pressedStyle;
    clipped = snapshot.clipped;
    disabledStyle = snapshot.disabledStyle;
    // Tags and entries are copied into new collections, so later additions or removals here leave
    // the snapshot's collections alone; the entry objects themselves are shared.
    tags = new HashSet<>(snapshot.tags);
    entries = new HashMap<>(snapshot.entries);
  }

  // Leaves every field at its Java default value.
  public RenderState(int unused) {}
}
