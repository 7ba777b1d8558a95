package collection

/**
 * A set whose members are told apart by [Callback.areEqual] instead of equals(): an element equal
 * to one already held is not added. Iteration follows insertion order.
 */
class EqualitySet<T>(private val callback: Callback<T>) : AbstractMutableSet<T>() {

    interface Callback<T> {
        fun areEqual(o1: T, o2: T): Boolean
    }

    private val items = ArrayList<T>()

    override val size: Int
        get() = items.size

    override fun add(element: T): Boolean {
        if (items.any { callback.areEqual(it, element) }) return false
        return items.add(element)
    }

    override fun iterator(): MutableIterator<T> = items.iterator()
}
