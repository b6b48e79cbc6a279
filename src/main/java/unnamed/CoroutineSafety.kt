package unnamed

object CoroutineSafety {
    /**
     * Always throws: the store runs no data migrations.
     */
    fun fail() {
        throw IllegalStateException("Data migrations are not supported")
    }
}
