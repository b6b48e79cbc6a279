package unnamed;

import android.content.Context;

/**
 * A registry of window layout consumers: registerLayoutChangeCallback registers a consumer for a
 * context, unregisterLayoutChangeCallback removes every registration of a consumer.
 */
public interface WindowLayoutRegistry {
    void registerLayoutChangeCallback(Context context, CallbackExecutor executor, WindowLayoutConsumer consumer);

    void unregisterLayoutChangeCallback(WindowLayoutConsumer consumer);
}
