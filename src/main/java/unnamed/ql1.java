package unnamed;

import android.content.Context;

/**
 * A registry of window layout consumers: a registers a consumer for a context, b removes every
 * registration of a consumer.
 */
public interface ql1 {
    void a(Context context, CallbackExecutor executor, WindowLayoutConsumer consumer);

    void b(WindowLayoutConsumer consumer);
}
