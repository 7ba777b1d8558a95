package app.geo

/**
 * Returns a view of at most the first [n] elements of the list.
 */
fun <T : Any> List<T>.take(n: Int): List<T> {
    // An n past the end yields the whole list. A negative n makes subList throw
    // IndexOutOfBoundsException.
    val count = size.coerceAtMost(n)
    return subList(0, count)
}
