package unnamed;

import java.util.concurrent.Executor;

/**
 * The executor a consumer's layouts are delivered on.
 */
public interface CallbackExecutor extends Executor {
}
