/*
 * Always throws NullPointerException; never returns normally.
 */
package unnamed

suspend fun ThrowStoreSuspend() {
    throw NullPointerException()
}
