package com.miberen.mapapp

/**
 * Holds one instance of [T] per process, built on first use from an argument of type [A]
 * (mostly a Context).
 */
open class SingletonHolder<T, A>(private val creator: (A) -> T) {

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        instance?.let { return it }

        return synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
    }

    operator fun get(arg: A): T = getInstance(arg)

    fun getInstanceOrNull(): T? = instance

    /**
     * Drops the instance, so the next [getInstance] builds a new one.
     */
    fun clearInstance() {
        synchronized(this) {
            reset()
        }
    }

    open fun reset() {
        instance = null
    }
}
