package unnamed;

import android.app.Activity;
import android.os.IBinder;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Stands in for the device's window layout extension (the source of a folding screen's layout).
 * setLayout gives it an activity's layout as the device would when folded or unfolded; it
 * reports that layout, or the layout without display features, for every registered activity.
 */
public final class WindowLayoutExtension extends WindowBackendHolder {
    public WindowCallback callback;
    public final HashMap<Activity, DisplayFeatures> layouts = new HashMap<>();
    public final HashSet<Activity> registered = new HashSet<>();

    @Override
    public final void setCallback(WindowCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void startReporting(IBinder windowToken, Activity activity) {
        this.registered.add(activity);
        report(activity);
    }

    @Override
    public final void stopReporting(Activity activity) {
        this.registered.remove(activity);
    }

    public final void setLayout(Activity activity, DisplayFeatures layout) {
        this.layouts.put(activity, layout);
        if (this.registered.contains(activity)) {
            report(activity);
        }
    }

    private void report(Activity activity) {
        this.callback.onLayoutChanged(activity, new WindowLayoutResult(this.layouts.getOrDefault(activity, DisplayFeatures.NONE)));
    }
}
