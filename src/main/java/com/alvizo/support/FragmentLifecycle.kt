/*
 * Extension functions on Fragment that tie work to the fragment's view lifecycle rather than to
 * the fragment itself. Each one observes viewLifecycleOwnerLiveData with the fragment as owner and
 * attaches a DefaultLifecycleObserver to the emitted view lifecycle. The suspending variant turns
 * the first view's creation into a coroutine result, and the async variant wraps that in a
 * Deferred.
 */
package com.alvizo.support

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

//Small additions to AndroidX
fun Fragment.runOnViewDestroy(r: Runnable) {
    // The LiveData is observed for the fragment's whole life, so every new view gets its own
    // observer and r runs once per view destruction.
    viewLifecycleOwnerLiveData.observe(this) {
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) {
                r.run()
                owner.lifecycle.removeObserver(this)
            }
        }
        it.lifecycle.addObserver(lifecycleObserver)
    }
}

fun Fragment.runOnViewCreated(r: Runnable) {
    viewLifecycleOwnerLiveData.observe(this) {
        val lifecycleObserver = object : DefaultLifecycleObserver {
            // Fires once for each view the fragment creates.
            override fun onCreate(owner: LifecycleOwner) {
                r.run()
            }
            override fun onDestroy(owner: LifecycleOwner) {
                owner.lifecycle.removeObserver(this)
            }
        }
        it.lifecycle.addObserver(lifecycleObserver)
    }
}

/**
 * Suspends until a view lifecycle reaches CREATED, then returns block's result, computed on the
 * lifecycle callback.
 */
suspend fun <T : Any> Fragment.whenViewCreated(block: () -> T): T  = suspendCoroutine { coroutine ->
    viewLifecycleOwnerLiveData.observe(this, object : Observer<LifecycleOwner> { override fun onChanged(it: LifecycleOwner) {
        val lifecycleObserver = object : DefaultLifecycleObserver {
            override fun onCreate(owner: LifecycleOwner) {
                // A lifecycle already past CREATED still replays onCreate to a new observer, so
                // block runs for an existing view. Only the first view is observed, so the
                // coroutine resumes once.
                coroutine.resume(block())
                it.lifecycle.removeObserver(this)
            }
        }
        it.lifecycle.addObserver(lifecycleObserver)
        viewLifecycleOwnerLiveData.removeObserver(this)
    } })
}

/**
 * Runs in lifecycleScope, so the Deferred is cancelled if the fragment's lifecycle is destroyed
 * first.
 */
fun <T : Any> Fragment.whenViewCreatedAsync(block: () -> T): Deferred<T> =
    lifecycleScope.async { whenViewCreated(block) }
