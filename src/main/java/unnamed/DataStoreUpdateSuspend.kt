/*
 * Runs DataStoreImpl updates and reads. The update transforms a locked snapshot on the given
 * context, then compares the value's hash with the stored hash to detect in-place mutation. It
 * writes only when the new data differs. The read recovers from CorruptedDataException by writing
 * back the held value.
 */
package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.withContext

suspend fun ReadDataAndVersionSuspend(data: Box, store: DataStoreImpl, version: IntBox) {
    try {
        data.value = store.readData()
        version.value = store.versionCounter().getVersion()
    } catch (e: CorruptedDataException) {
        // Write back the last read value and take the version from that write.
        version.value = store.writeData(data.value, true)
    }
}

suspend fun DataStoreUpdateSuspend(
    store: DataStoreImpl,
    context: CoroutineContext,
    transform: suspend (Any?) -> Any?,
): Any? {
    val snapshot = store.readState(true) as StoreSnapshot
    val newData = withContext(context) { transform(snapshot.value) }
    check((snapshot.value?.hashCode() ?: 0) == snapshot.storedHash) {
        "Data in DataStore was mutated but DataStore is only compatible with Immutable types."
    }
    if (snapshot.value != newData) {
        store.writeData(newData, true)
    }
    return newData
}
