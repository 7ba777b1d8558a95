/*
 * Holds a value computed once by the creator function. getOrInit uses double-checked locking, so
 * concurrent callers run the creator at most once.
 */
package com.miberen.mapapp

/**
 * Base class for the Lazy pattern
 *
 */
abstract class LazyValue(creator: (a: Any?) -> Any?) {

    @Volatile
    private var value: Any? = null

    private var initializer: ((a: Any?) -> Any?)? = creator

    fun getOrInit(someParam: Any?): Any? {
        val v1 = value
        if (v1 != null) {
            return v1
        }

        return synchronized(this) {
            val v2 = value
            // A creator that returns null still clears the initializer, so it never runs again.
            if (v2 == null && initializer != null) {
                val v3 = initializer!!(someParam)
                value = v3
                initializer = null
                v3
            } else {
                v2
            }
        }
    }
}
