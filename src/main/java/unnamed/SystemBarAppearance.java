package unnamed;

import android.view.View;
import android.view.Window;

/**
 * Light or dark icons on the status and navigation bars, like androidx's
 * WindowInsetsControllerCompat. Each subclass serves a range of API levels.
 */
public abstract class SystemBarAppearance {
    // True gives dark icons, for light bar backgrounds.
    public abstract void setAppearanceLightStatusBars(boolean light);

    public abstract void setAppearanceLightNavigationBars(boolean light);

    // Sets or clears one of the decor view's system UI visibility flags.
    protected static void setSystemUiFlag(Window window, int flag, boolean on) {
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility();
        decor.setSystemUiVisibility(on ? flags | flag : flags & ~flag);
    }
}
