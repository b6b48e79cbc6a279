package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class DataStoreSuspendTest {
    @get:Rule
    val folder = TemporaryFolder()

    private fun store() = DataStoreImpl(File(folder.root, "store"))

    @Test
    fun updateWritesAChangedValueOnceAndSkipsAnEqualOne(): Unit = runBlocking {
        val store = store()
        assertEquals("one", DataStoreUpdateSuspend(store, Dispatchers.Default) { "one" })
        assertEquals(1, store.versionCounter().getVersion())
        assertEquals("one", store.readData())
        assertEquals("one", DataStoreUpdateSuspend(store, Dispatchers.Default) { "one" })
        assertEquals(1, store.versionCounter().getVersion())
        DataStoreUpdateSuspend(store, Dispatchers.Default) { "two" }
        assertEquals(2, store.versionCounter().getVersion())
        assertEquals("two", store.readData())
    }

    @Test
    fun updateRefusesAMutatedSnapshot(): Unit = runBlocking {
        val store = store()
        store.writeData(arrayListOf("a"), true)
        val error = runCatching {
            @Suppress("UNCHECKED_CAST")
            DataStoreUpdateSuspend(store, Dispatchers.Default) { (it as ArrayList<String>).apply { add("b") } }
        }.exceptionOrNull()
        assertTrue(error is IllegalStateException)
        assertEquals(listOf("a"), store.readData())
        assertEquals(1, store.versionCounter().getVersion())
    }

    @Test
    fun aFailedReadIsAFailureResultAndFailsAnUpdate(): Unit = runBlocking {
        val file = File(folder.root, "store")
        file.writeText("not a stored value")
        val store = DataStoreImpl(file)
        assertTrue(SafeCallSuspend(store).first is FailureResult)
        assertTrue(ReadResultSuspend(store, false, 5).first is FailureResult)
        // An update has nothing to transform and reports the corruption.
        val error = runCatching { DataStoreUpdateSuspend(store, Dispatchers.Default) { it } }.exceptionOrNull()
        assertTrue(error is CorruptedDataException)

        // A corrupted file is overwritten with the value the caller still holds.
        val data = Box("kept")
        val version = IntBox()
        ReadDataAndVersionSuspend(data, store, version)
        assertEquals(1, version.value)
        val snapshot = SafeCallSuspend(store).first as StoreSnapshot
        assertEquals("kept", snapshot.value)
        assertEquals("kept".hashCode(), ReadSnapshotSuspend(store, true, 0).storedHash)
    }
}
