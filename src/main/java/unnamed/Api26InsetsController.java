/*
 * Adds light navigation bars to the inherited bar handling. When light is on, the window must draw
 * its own bar backgrounds without the translucent flag, or the light navigation bar flag has no
 * effect.
 */
package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Bar appearance on API 26 to 29: as below 26, plus the light navigation bar flag.
 */
public class Api26InsetsController extends LegacyInsetsController {
    public Api26InsetsController(Window window) {
        super(window);
    }

    @Override
    public void setAppearanceLightNavigationBars(boolean light) {
        // Turning light off leaves both window flags as they are, and only the flag update below
        // runs.
        if (light) {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        setSystemUiFlag(this.window, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
    }
}
