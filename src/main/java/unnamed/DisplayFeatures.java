package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * The display features of a window, such as FoldingFeatureInfo. NONE is the layout without any.
 */
public final class DisplayFeatures {
    public static final DisplayFeatures NONE = new DisplayFeatures(Collections.emptyList());

    public final List features;

    public DisplayFeatures(List features) {
        this.features = features;
    }
}
