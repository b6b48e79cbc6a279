package unnamed;

import android.view.WindowManager;

/**
 * Window attributes from API 28.
 */
public final class LayoutParamsHelper {
    // Content may run into the cutout area along the short edges, in portrait and landscape.
    public static void applyCutoutMode(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
