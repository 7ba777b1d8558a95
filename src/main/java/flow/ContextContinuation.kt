/*
 * Wraps a continuation so it reports a chosen context while forwarding every result to the wrapped
 * one.
 */
package flow

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.CoroutineStackFrame

/**
 * Continuation that wraps another continuation and returns a specific context.
 */
internal class ContextContinuation(
    private val delegate: Continuation<Any?>,
    override val context: CoroutineContext
) : Continuation<Any?>, CoroutineStackFrame {
    /**
     * Debug stack walking continues into the delegate when it is itself a stack frame; this frame
     * contributes no stack element.
     */
    override val callerFrame: CoroutineStackFrame?
        get() = delegate as? CoroutineStackFrame

    override fun resumeWith(result: Result<Any?>) {
        delegate.resumeWith(result)
    }

    override fun getStackTraceElement(): StackTraceElement? = null
}
