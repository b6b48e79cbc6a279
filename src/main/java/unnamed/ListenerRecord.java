package unnamed;

import android.app.Activity;

/**
 * One registration of a consumer for an activity, with the last layout delivered to it.
 */
public final class ListenerRecord {
    public final Activity activity;
    public final CallbackExecutor executor;
    public final WindowLayoutConsumer consumer;
    public WindowLayoutResult lastResult;

    public ListenerRecord(Activity activity, CallbackExecutor executor, WindowLayoutConsumer consumer) {
        this.activity = activity;
        this.executor = executor;
        this.consumer = consumer;
    }

    // The result is kept for later registrations of the same activity, then passed to the
    // consumer on its executor.
    public final void accept(WindowLayoutResult result) {
        this.lastResult = result;
        this.executor.execute(() -> this.consumer.accept(result));
    }
}
