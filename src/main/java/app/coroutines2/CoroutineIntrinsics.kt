/*
 * Creates and intercepts coroutines for suspending lambdas with a receiver, without going through
 * a dispatcher. When the lambda is compiled as a BaseContinuationImpl, its own create builds the
 * coroutine. Otherwise an anonymous continuation runs a two-state label machine that invokes the
 * lambda on the first resume and passes the result through on the second. The file-level
 * suppressions are what allow these stdlib-internal classes to be used.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines2

import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.jvm.internal.BaseContinuationImpl
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

/**
 * Creates a coroutine from a suspending lambda with receiver without intercepting it.
 * Lambdas compiled as continuations create it themselves, others are wrapped in a
 * continuation that runs the lambda once.
 */
@Suppress("unused")
fun <R, T> (suspend R.() -> T).createUnintercepted(
        receiver: R,
        completion: Continuation<T>
): Continuation<Unit> {
    // Every continuation built below wraps this probed completion, so debug probes register the
    // coroutine's creation.
    val probeCompletion = probeCoroutineCreated(completion)
    return if (this is BaseContinuationImpl)
        create(receiver, probeCompletion)
    else {
        val context = probeCompletion.context
        // A restricted continuation is only for an empty context, so any other context goes
        // through ContinuationImpl, which carries it.
        if (context === EmptyCoroutineContext)
            object : RestrictedContinuationImpl(probeCompletion as Continuation<Any?>) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                        when (label) {
                            // On the first resume, getOrThrow rethrows a failure passed at start
                            // before the lambda runs. Passing this as the lambda's continuation
                            // means a suspension later resumes here with label 1.
                            0 -> {
                                label = 1
                                result.getOrThrow()
                                (this@createUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                            }
                            // A suspended lambda's value arrives here and becomes the coroutine's
                            // result, or getOrThrow rethrows its failure.
                            1 -> {
                                label = 2
                                result.getOrThrow()
                            }
                            else -> error("This coroutine had already completed")
                        }
            }
        else
            object : ContinuationImpl(probeCompletion as Continuation<Any?>, context) {
                private var label = 0

                override fun invokeSuspend(result: Result<Any?>): Any? =
                        when (label) {
                            0 -> {
                                label = 1
                                result.getOrThrow()
                                (this@createUnintercepted as Function2<R, Continuation<T>, Any?>).invoke(receiver, this)
                            }
                            1 -> {
                                label = 2
                                result.getOrThrow()
                            }
                            else -> error("This coroutine had already completed")
                        }
            }
    }
}

/**
 * Non-ContinuationImpl continuations are returned unchanged.
 */
@Suppress("unused")
fun <T> Continuation<T>.intercepted(): Continuation<T> =
        (this as? ContinuationImpl)?.intercepted() ?: this
