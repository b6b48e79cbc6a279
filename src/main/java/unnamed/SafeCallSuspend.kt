/*
 * Reads state with the lock held, turning any Throwable into a FailureResult with the current
 * counter version.
 */
package unnamed

suspend fun SafeCallSuspend(store: DataStoreImpl): KeyValue {
    val result: StoreResult = try {
        store.readState(true) as StoreResult
    } catch (e: Throwable) {
        FailureResult(e, store.versionCounter().getVersion())
    }
    return KeyValue(result, true)
}
