/*
 * Tracks which consumers want window layout updates for which activities, and tells a backend when
 * to start and stop reporting for each activity. Registration and removal both take one static
 * ReentrantLock and keep ListenerRecords in a CopyOnWriteArrayList. Reporting for an activity
 * starts with its first record and stops when its last record is removed. With no backend, or a
 * context that is not an Activity, the consumer is answered at once with an empty feature result
 * and is not registered.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Unit;

public final class WindowLayoutProvider implements WindowLayoutRegistry {
    public final WindowBackendHolder backend;
    /**
     * Several records may share one activity, one per registered consumer.
     */
    public final CopyOnWriteArrayList listeners;
    public static volatile WindowLayoutProvider instance;
    /**
     * The lock is static, so it serializes registration across every instance, not only this one.
     */
    public static final ReentrantLock lock = new ReentrantLock();

    public WindowLayoutProvider(WindowBackendHolder backend) {
        this.backend = backend;
        this.listeners = new CopyOnWriteArrayList();
        if (backend != null) {
            backend.setCallback(new WindowCallback(this));
        }
    }

    @Override
    public final void registerLayoutChangeCallback(Context context, CallbackExecutor executor, WindowLayoutConsumer consumer) {
        Object obj;
        WindowLayoutResult lastResult;
        // Only an Activity can be tracked; any other context skips the block below and gets an
        // empty result at the end.
        final Activity activity = context instanceof Activity ? (Activity) context : null;
        DisplayFeatures noFeatures = DisplayFeatures.NONE;
        if (activity != null) {
            lock.lock();
            try {
                if (this.backend == null) {
                    consumer.accept(new WindowLayoutResult(noFeatures));
                    lock.unlock();
                    return;
                }
                // This is computed before the new record is added, so it tells whether reporting
                // was already requested for this activity.
                boolean alreadyRegistered = false;
                if (!this.listeners.isEmpty()) {
                    Iterator it = this.listeners.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (((ListenerRecord) it.next()).activity.equals(activity)) {
                            alreadyRegistered = true;
                            break;
                        }
                    }
                }
                final ListenerRecord listenerRecord = new ListenerRecord(activity, executor, consumer);
                this.listeners.add(listenerRecord);
                // A later consumer for the same activity gets the first record's last result
                // replayed at once instead of waiting for the next change. If no result is stored
                // yet, it gets nothing until then.
                if (alreadyRegistered) {
                    Iterator it2 = this.listeners.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            obj = null;
                            break;
                        } else {
                            obj = it2.next();
                            if (activity.equals(((ListenerRecord) obj).activity)) {
                                break;
                            }
                        }
                    }
                    ListenerRecord firstRecord = (ListenerRecord) obj;
                    if (firstRecord != null) {
                        lastResult = firstRecord.lastResult;
                    } else {
                        lastResult = null;
                    }
                    if (lastResult != null) {
                        listenerRecord.lastResult = lastResult;
                        listenerRecord.consumer.accept(lastResult);
                    }
                } else {
                    // When the window has no token yet, the backend and activity are handed to a
                    // listener on the decor view instead of reporting being started now.
                    Window window = activity.getWindow();
                    IBinder windowToken = null;
                    if (window != null) {
                        WindowManager.LayoutParams attributes = window.getAttributes();
                        if (attributes != null) {
                            windowToken = attributes.token;
                        }
                    }
                    if (windowToken != null) {
                        this.backend.startReporting(windowToken, activity);
                    } else {
                        final AttachStateListener attachStateListener = new AttachStateListener(this.backend, activity);
                        activity.getWindow().getDecorView().addOnAttachStateChangeListener(attachStateListener);
                    }
                }
                lock.unlock();
                // A non-null obj marks the activity path as handled, so the empty fallback below
                // fires only for a non-Activity context.
                obj = Unit.INSTANCE;
            } catch (Throwable th) {
                lock.unlock();
                throw th;
            }
        } else {
            obj = null;
        }
        if (obj == null) {
            consumer.accept(new WindowLayoutResult(noFeatures));
        }
    }

    @Override
    public final void unregisterLayoutChangeCallback(WindowLayoutConsumer consumer) {
        // The same ReentrantLock as registration, so a record added meanwhile is seen below.
        lock.lock();
        try {
            if (this.backend == null) {
                return;
            }
            ArrayList removed = new ArrayList();
            for (Object e : this.listeners) {
                // Records are matched by identity, so every record of this consumer is removed,
                // whichever activity it belongs to.
                if (((ListenerRecord) e).consumer == consumer) {
                    removed.add(e);
                }
            }
            this.listeners.removeAll(removed);
            Iterator it = removed.iterator();
            while (it.hasNext()) {
                Activity activity = ((ListenerRecord) it.next()).activity;
                boolean stillRegistered = false;
                if (!this.listeners.isEmpty()) {
                    Iterator it2 = this.listeners.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        } else if (((ListenerRecord) it2.next()).activity.equals(activity)) {
                            stillRegistered = true;
                            break;
                        }
                    }
                }
                // Reporting stops for an activity only when no consumer remains for it: with two
                // consumers on one activity, removing one leaves reporting running.
                if (!stillRegistered) {
                    this.backend.stopReporting(activity);
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
