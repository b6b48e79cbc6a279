/*
 * Suspends on update and returns its result unchanged.
 */
package unnamed

suspend fun ReadStoreSuspend(update: suspend () -> Any?): Any? = update()
