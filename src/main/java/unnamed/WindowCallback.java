package unnamed;

import android.app.Activity;

/**
 * Takes the layouts the backend reports and hands each to every record of that activity.
 */
public final class WindowCallback {
    public final WindowLayoutProvider provider;

    public WindowCallback(WindowLayoutProvider provider) {
        this.provider = provider;
    }

    public final void onLayoutChanged(Activity activity, WindowLayoutResult result) {
        for (Object e : this.provider.listeners) {
            ListenerRecord listenerRecord = (ListenerRecord) e;
            if (listenerRecord.activity.equals(activity)) {
                listenerRecord.accept(result);
            }
        }
    }
}
