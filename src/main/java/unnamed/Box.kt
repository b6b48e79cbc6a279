package unnamed

/**
 * A value the suspend functions fill in for their caller.
 */
class Box(var value: Any? = null)

/**
 * An Int the suspend functions fill in for their caller.
 */
class IntBox(var value: Int = 0)
