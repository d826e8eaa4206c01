package com.alvizo.support

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/**
 * Extension method awaits incoming new values from the original [Flow] instance,
 * and transforms them to new values with suspendable [block] method. If the next value comes
 * in and the transforming isn't completed yet, the original [block] suspendable execution will
 * be canceled.
 *
 * @param T original flow item type
 * @param R transformed flow type
 * @param block suspendable lambda to transform the [T] value to a new [R] value
 *
 * @return a flow of the transformed values
 */
fun <T : Any, R> Flow<T>.runLatest(block: suspend CoroutineScope.(T) -> R): Flow<R> = channelFlow {
    coroutineScope {
        var previousTask: Job? = null
        collect { value ->
            // Cancel previous task
            previousTask?.cancel(CancellationException())
            // Create a new task to run
            val currentTask = async(start = CoroutineStart.LAZY) {
                // LAZY start means the block only begins running when it is awaited below.
                block(value)
            }
            previousTask = currentTask
            // Awaited beside the collection, so the next value can cancel it
            launch { runCatching {
                currentTask.await()
            }.also {
                // A result is emitted only on success. A cancellation drops the value and
                // collection goes on. Any other exception ends the flow.
                if (it.isSuccess) {
                    send(it.getOrThrow())
                }
                // Interrupt the execution in case of the related coroutine is cancelled
                it.exceptionOrNull()?.also { ex ->
                    when (ex) {
                        is CancellationException -> Unit
                        else -> throw ex
                    }
                }
            } }
        }
    }
}
