package com.miberen.mapapp

/**
 * Holds the one instance of [T] per process, built on first use from an argument of type [A]
 * (usually a Context). Meant as the companion object of the class it holds.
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

    /** The instance if one was built, without building it. */
    fun getInstanceOrNull(): T? = instance

    /** Drops the instance; the next [getInstance] builds a new one. */
    fun clearInstance() {
        synchronized(this) {
            instance = null
        }
    }

    open fun reset() {
        clearInstance()
    }
}
