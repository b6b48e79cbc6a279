package unnamed;

import android.app.Activity;
import android.os.IBinder;

/**
 * The window layout backend: d installs the callback that layouts are reported to, c starts
 * reporting an activity's layout, b stops it.
 */
public abstract class WindowBackendHolder {
    public abstract void d(WindowCallback callback);

    public abstract void c(IBinder windowToken, Activity activity);

    public abstract void b(Activity activity);
}
