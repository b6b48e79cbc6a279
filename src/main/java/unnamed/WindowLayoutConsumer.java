package unnamed;

import androidx.core.util.Consumer;

/**
 * Receives the window layouts of the activity it was registered for.
 */
public interface WindowLayoutConsumer extends Consumer<WindowLayoutResult> {
}
