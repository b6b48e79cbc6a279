/*
 * Returns data only for empty migrations; otherwise the first element alone returns null after
 * CoroutineSafety.fail, or throws NullPointerException.
 */
package unnamed

suspend fun CollectMatchesSuspend(migrations: List<Any?>, cleanUps: ArrayList<Any?>, data: Any?): Any? {
    for (migration in migrations) {
        if (migration != null) {
            CoroutineSafety.fail()
            return null
        }
        throw NullPointerException()
    }
    return data
}
