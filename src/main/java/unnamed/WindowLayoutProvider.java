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

/**
 * Delivers window layout results to consumers per Activity. listeners holds one record per
 * registration, and an Activity is registered with the backend only once, however many records it
 * has.
 */
public final class WindowLayoutProvider implements WindowLayoutRegistry {
    public final WindowBackendHolder backend;
    public final CopyOnWriteArrayList listeners;
    public static volatile WindowLayoutProvider instance;
    public static final ReentrantLock lock = new ReentrantLock();

    public WindowLayoutProvider(WindowBackendHolder backend) {
        this.backend = backend;
        this.listeners = new CopyOnWriteArrayList();
        // Without a backend, registrations get an empty result and removals do nothing.
        if (backend != null) {
            backend.setCallback(new WindowCallback(this));
        }
    }

    @Override
    public final void registerLayoutChangeCallback(Context context, CallbackExecutor executor, WindowLayoutConsumer consumer) {
        Object obj;
        WindowLayoutResult windowLayoutResult;
        // Only an Activity context can get layout info; any other context gets an empty result at
        // once.
        final Activity activity = context instanceof Activity ? (Activity) context : null;
        ReentrantLock reentrantLock = lock;
        DisplayFeatures emptyList = DisplayFeatures.NONE;
        if (activity != null) {
            reentrantLock.lock();
            try {
                WindowBackendHolder windowBackendHolder = this.backend;
                if (windowBackendHolder == null) {
                    consumer.accept(new WindowLayoutResult(emptyList));
                    reentrantLock.unlock();
                    return;
                }
                final CopyOnWriteArrayList copyOnWriteArrayList = this.listeners;
                boolean isEmpty = copyOnWriteArrayList.isEmpty();
                boolean z = false;
                // Checks whether this activity already has a record before the new one is added.
                if (!isEmpty) {
                    Iterator it = copyOnWriteArrayList.iterator();
                    while (true) {
                        if (!it.hasNext()) {
                            break;
                        } else if (((ListenerRecord) it.next()).activity.equals(activity)) {
                            z = true;
                            break;
                        }
                    }
                }
                final ListenerRecord listenerRecord = new ListenerRecord(activity, executor, consumer);
                copyOnWriteArrayList.add(listenerRecord);
                // A second registration for the same activity does not register with the backend
                // again. It replays the last result of the first matching record, if one has
                // arrived.
                if (z) {
                    Iterator it2 = copyOnWriteArrayList.iterator();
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
                    ListenerRecord listenerRecord2 = (ListenerRecord) obj;
                    if (listenerRecord2 != null) {
                        windowLayoutResult = listenerRecord2.lastResult;
                    } else {
                        windowLayoutResult = null;
                    }
                    if (windowLayoutResult != null) {
                        listenerRecord.lastResult = windowLayoutResult;
                        listenerRecord.consumer.accept(windowLayoutResult);
                    }
                } else {
                    Window window = activity.getWindow();
                    IBinder iBinder = null;
                    if (window != null) {
                        WindowManager.LayoutParams attributes = window.getAttributes();
                        if (attributes != null) {
                            iBinder = attributes.token;
                        }
                    }
                    // The window token is only present once the window is attached; until then
                    // registration waits for the decor view to attach.
                    if (iBinder != null) {
                        windowBackendHolder.startReporting(iBinder, activity);
                    } else {
                        final AttachStateListener attachStateListener = new AttachStateListener(windowBackendHolder, activity);
                        activity.getWindow().getDecorView().addOnAttachStateChangeListener(attachStateListener);
                    }
                }
                reentrantLock.unlock();
                // Any non-null value here skips the empty-result fallback below.
                obj = Unit.INSTANCE;
            } catch (Throwable th) {
                reentrantLock.unlock();
                throw th;
            }
        } else {
            obj = null;
        }
        if (obj == null) {
            consumer.accept(new WindowLayoutResult(emptyList));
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
            CopyOnWriteArrayList copyOnWriteArrayList = this.listeners;
            ArrayList arrayList = new ArrayList();
            for (Object e : copyOnWriteArrayList) {
                // Records are matched by consumer identity, and every record of that consumer is
                // removed.
                if (((ListenerRecord) e).consumer == consumer) {
                    arrayList.add(e);
                }
            }
            this.listeners.removeAll(arrayList);
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                Activity activity = ((ListenerRecord) it.next()).activity;
                CopyOnWriteArrayList copyOnWriteArrayList2 = this.listeners;
                boolean z = false;
                if (copyOnWriteArrayList2 != null && !copyOnWriteArrayList2.isEmpty()) {
                    Iterator it2 = copyOnWriteArrayList2.iterator();
                    while (true) {
                        if (!it2.hasNext()) {
                            break;
                        } else if (((ListenerRecord) it2.next()).activity.equals(activity)) {
                            z = true;
                            break;
                        }
                    }
                }
                // The backend is told to drop an activity only when no remaining record refers to
                // it.
                if (!z) {
                    WindowBackendHolder windowBackendHolder = this.backend;
                    if (windowBackendHolder != null) {
                        windowBackendHolder.stopReporting(activity);
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }
}
