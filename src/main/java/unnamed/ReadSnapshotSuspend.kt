/*
 * ReadResultSuspend turns any Throwable from readState into a FailureResult; ReadSnapshotSuspend
 * stores the data's hash, 0 for null, for mutation checks. Version comes from the counter only
 * under hasLock, else fallbackVersion.
 */
package unnamed

suspend fun ReadResultSuspend(store: DataStoreImpl, hasLock: Boolean, fallbackVersion: Int): KeyValue {
    val result: StoreResult = try {
        store.readState(hasLock) as StoreResult
    } catch (e: Throwable) {
        val version = if (hasLock) store.versionCounter().getVersion() else fallbackVersion
        FailureResult(e, version)
    }
    return KeyValue(result, hasLock)
}

suspend fun ReadSnapshotSuspend(store: DataStoreImpl, hasLock: Boolean, fallbackVersion: Int): StoreSnapshot {
    val data = store.readData()
    val version = if (hasLock) store.versionCounter().getVersion() else fallbackVersion
    return StoreSnapshot(data?.hashCode() ?: 0, version, data)
}
