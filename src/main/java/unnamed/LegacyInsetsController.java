package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Bar appearance below API 26, through the decor view's system UI flags. The navigation bar has
 * no light flag before API 26, so it is left as it is.
 */
public class LegacyInsetsController extends SystemBarAppearance {
    protected final Window window;

    public LegacyInsetsController(Window window) {
        this.window = window;
    }

    @Override
    public void setAppearanceLightStatusBars(boolean light) {
        // The light flag only shows on a bar the window draws itself, not a translucent one.
        if (light) {
            this.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            this.window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        setSystemUiFlag(this.window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
    }

    @Override
    public void setAppearanceLightNavigationBars(boolean light) {
    }
}
