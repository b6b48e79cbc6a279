package unnamed;

import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Bar appearance on API 30 to 34, through the window's WindowInsetsController. The matching
 * system UI flag is kept in step, as androidx does, since some releases still read it.
 */
public final class Api30InsetsController extends SystemBarAppearance {
    private final Window window;
    private final WindowInsetsController controller;

    public Api30InsetsController(Window window) {
        this.window = window;
        this.controller = window.getInsetsController();
    }

    @Override
    public void setAppearanceLightStatusBars(boolean light) {
        setSystemUiFlag(this.window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, light);
        int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        this.controller.setSystemBarsAppearance(light ? mask : 0, mask);
    }

    @Override
    public void setAppearanceLightNavigationBars(boolean light) {
        setSystemUiFlag(this.window, View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR, light);
        int mask = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        this.controller.setSystemBarsAppearance(light ? mask : 0, mask);
    }
}
