package unnamed;

import java.util.Collections;
import java.util.List;

/**
 * The display features of a window, such as FoldingFeatureInfo. m is the layout without any.
 */
public final class mv {
    public static final mv m = new mv(Collections.emptyList());

    public final List features;

    public mv(List features) {
        this.features = features;
    }
}
