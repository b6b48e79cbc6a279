package unnamed;

import android.app.Activity;
import android.os.IBinder;
import android.view.View;

/**
 * Registers an activity with the backend once its decor view attaches and the window token
 * exists.
 */
public final class AttachStateListener implements View.OnAttachStateChangeListener {
    public final WindowBackendHolder backend;
    public final Activity activity;

    public AttachStateListener(WindowBackendHolder backend, Activity activity) {
        this.backend = backend;
        this.activity = activity;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
        // Only the first attach registers, so the listener removes itself.
        view.removeOnAttachStateChangeListener(this);
        IBinder iBinder = this.activity.getWindow().getAttributes().token;
        if (iBinder != null) {
            this.backend.startReporting(iBinder, this.activity);
        }
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
    }
}
