package unnamed;

import android.app.Activity;
import android.os.IBinder;

/**
 * The window layout backend: setCallback installs the callback that layouts are reported to,
 * startReporting starts reporting an activity's layout, stopReporting stops it.
 */
public abstract class WindowBackendHolder {
    public abstract void setCallback(WindowCallback callback);

    public abstract void startReporting(IBinder windowToken, Activity activity);

    public abstract void stopReporting(Activity activity);
}
