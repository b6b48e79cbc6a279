/*
 * Switches status and navigation bar icons between light and dark on API 35 and up by writing one
 * appearance bit per bar, without the system UI flags that Api30InsetsController also sets.
 */
package unnamed;

import android.view.Window;
import android.view.WindowInsetsController;

/**
 * Bar appearance from API 35, through the window's WindowInsetsController alone.
 */
public final class Api35InsetsController extends SystemBarAppearance {
    private final WindowInsetsController controller;

    public Api35InsetsController(Window window) {
        this.controller = window.getInsetsController();
    }

    @Override
    public void setAppearanceLightStatusBars(boolean light) {
        int mask = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
        // The mask confines the change to this bit, so other appearance bits stay; the value
        // carries the bit when light and 0 when not.
        this.controller.setSystemBarsAppearance(light ? mask : 0, mask);
    }

    @Override
    public void setAppearanceLightNavigationBars(boolean light) {
        int mask = WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
        this.controller.setSystemBarsAppearance(light ? mask : 0, mask);
    }
}
