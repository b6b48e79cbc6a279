package unnamed;

import android.view.Window;

/**
 * Window set-up from API 29 for edge-to-edge.
 */
public final class Api29WindowHelper {
    // The system adds no contrast scrim behind the transparent bars, so the content shows through
    // them.
    public static void configure(Window window) {
        // Creating the decor view sets both flags from the theme, so it is made first.
        window.getDecorView();
        window.setStatusBarContrastEnforced(false);
        window.setNavigationBarContrastEnforced(false);
    }
}
