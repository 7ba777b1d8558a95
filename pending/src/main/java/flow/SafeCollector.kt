/*
 * Wraps a flow collector so every emit goes through emitValue with the collect context, a
 * thread-context state computed once from it, and a lambda calling the wrapped collector.
 */
package flow

import coroutines.threadContextElements
import kotlinx.coroutines.flow.FlowCollector
import kotlin.coroutines.CoroutineContext

/**
 * Emits each value to the wrapped collector within [collectContext].
 */
internal class SafeCollector<T>(
    collector: FlowCollector<T>,
    private val collectContext: CoroutineContext
) :
    FlowCollector<T> {
    private val contextState: Any = threadContextElements(collectContext)
    private val emitAction: suspend (T) -> Unit = { collector.emit(it) }

    override suspend fun emit(value: T) {
        emitValue(collectContext, value, contextState, emitAction)
    }
}
