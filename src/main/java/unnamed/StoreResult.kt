package unnamed

/**
 * A read of DataStoreImpl: a StoreSnapshot, or a FailureResult when the read failed.
 */
sealed class StoreResult(val version: Int)

/**
 * The stored value with the hash it had when read, so a later change in place can be noticed.
 */
class StoreSnapshot(val storedHash: Int, version: Int, val value: Any?) : StoreResult(version)

class FailureResult(val error: Throwable, version: Int) : StoreResult(version)
