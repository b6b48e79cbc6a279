package unnamed

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.concurrent.atomic.AtomicInteger

/**
 * One value kept in a file with Java serialization. A missing file reads as null, and every write
 * moves the version counter on. With requireLock a call waits for the other locked calls.
 */
class DataStoreImpl(private val file: File) {
    private val counter = VersionCounter()
    private val lock = Mutex()

    class VersionCounter {
        private val version = AtomicInteger()

        fun getVersion(): Int = version.get()

        fun increment(): Int = version.incrementAndGet()
    }

    fun versionCounter(): VersionCounter = counter

    /**
     * Throws CorruptedDataException when the file exists but cannot be read back.
     */
    suspend fun readData(): Any? = withContext(Dispatchers.IO) {
        if (!file.exists()) return@withContext null
        try {
            file.inputStream().use { ObjectInputStream(it).readObject() }
        } catch (e: IOException) {
            throw CorruptedDataException("Unable to read ${file.name}", e)
        }
    }

    /**
     * Returns the version of this write.
     */
    suspend fun writeData(value: Any?, requireLock: Boolean): Int = locked(requireLock) {
        withContext(Dispatchers.IO) {
            ObjectOutputStream(file.outputStream()).use { it.writeObject(value) }
        }
        counter.increment()
    }

    /**
     * Throws what readData throws; SafeCallSuspend and ReadResultSuspend turn that into a
     * FailureResult.
     */
    suspend fun readState(requireLock: Boolean): Any = locked(requireLock) {
        val data = readData()
        StoreSnapshot(data?.hashCode() ?: 0, counter.getVersion(), data)
    }

    private suspend fun <T> locked(requireLock: Boolean, block: suspend () -> T): T =
        if (requireLock) lock.withLock { block() } else block()
}

class CorruptedDataException(message: String, cause: Throwable) : IOException(message, cause)
