/*
 * Holds a lazily started Deferred in a Singleton, so the suspend creator runs at most once, on the
 * IO dispatcher, with the first caller's params. Callers await the returned Deferred. The scope's
 * exception handler stores any throwable it receives in instanceFault.
 */
package com.alvizo.support

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow

open class SingletonAsync<T : Any, P>(_creator: suspend (P) -> T) {
    private var creator: (suspend (P) -> T)? = _creator

    /**
     * With LAZY start, the coroutine runs only once the Deferred is awaited or started.
     */
    private val holder = Singleton<Deferred<T>, P> { aParam ->
        instanceScope.async(start = CoroutineStart.LAZY) {
            val creator = this@SingletonAsync.creator!!
            // Clearing the creator releases its captured references once it has been taken.
            this@SingletonAsync.creator = null
            creator(aParam)
        }
    }

    fun getInstanceAsync(params: P) = holder.getInstance(params)

    protected val instanceFault = MutableStateFlow<Throwable?>(null)
    /**
     * The SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    protected val instanceScope = CoroutineScope(
            Dispatchers.IO
                + SupervisorJob()
                + CoroutineExceptionHandler { _, throwable ->
            instanceFault.value = throwable
        }
    )

    companion object : Tag by SdkTagger("SingletonAsync")
}
