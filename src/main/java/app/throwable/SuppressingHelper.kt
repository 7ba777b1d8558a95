/*
 * Reaches Throwable's addSuppressed and getSuppressed through reflection, looked up once when
 * SuppressedMethods is first used. If the method isn't found, adding a suppressed exception does
 * nothing. createStrategy supplies a Kotlin Random backed by the calling thread's
 * ThreadLocalRandom, and both methods are open for subclasses to replace.
 */
package app.throwable

import kotlin.random.Random
import kotlin.random.asKotlinRandom

import java.lang.reflect.Method

abstract class SuppressingHelper {

    private object SuppressedMethods {
        val addSuppressedMethod: Method?
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            addSuppressedMethod = methods.firstOrNull {
                // Matches only the one-argument form that takes a Throwable.
                it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
            }
            getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
        }
    }

    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun createStrategy(): Random {
        // The returned Random is tied to the thread that calls this.
        return java.util.concurrent.ThreadLocalRandom.current().asKotlinRandom()
    }

}
