package unnamed;

import kotlin.Unit;

/**
 * Kotlin's Unit under a short name: a is the non-null "done" value.
 */
public final class xf1 {
    public static final Unit a = Unit.INSTANCE;
}
