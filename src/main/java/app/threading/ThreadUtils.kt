package app.threading

/**
 * Creates a thread that runs [block] and starts it if [start] is set.
 */
fun startThread(
    start: Boolean = true,
    daemon: Boolean = false,
    loader: ClassLoader? = null,
    name: String? = null,
    priority: Int = -1,
    block: () -> Unit
): Thread {
    val t = object : Thread() {
        override fun run() {
            block()
        }
    }

    when {
        daemon -> t.isDaemon = true
    }

    when {
        // Zero or negative keeps the inherited priority; values above Thread.MAX_PRIORITY make the
        // setter throw.
        priority > 0 -> t.priority = priority
    }

    when {
        name != null -> t.name = name
    }

    loader?.let { t.contextClassLoader = loader }

    if (start) {
        t.start()
    }
    return t
}
