/*
 * Collects a flow only while a lifecycle is at least minActiveState, launching in the owner's
 * lifecycleScope so collection ends when the owner is destroyed. The fragment variant defers the
 * work until its view exists and binds it to the view lifecycle.
 */
package com.alvizo.support

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

/**
 * The returned Job lets a caller stop collecting before the lifecycle ends.
 */
fun <T> Flow<T>.collectOnLifecycle(
    owner: LifecycleOwner,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    action: suspend (value: T) -> Unit
): Job = flowWithLifecycle(owner.lifecycle, minActiveState).onEach(action).launchIn(owner.lifecycleScope)

fun <T> Flow<T>.collectOnViewLifecycle(
    fragment: Fragment,
    minActiveState: Lifecycle.State = Lifecycle.State.STARTED,
    action: suspend (value: T) -> Unit
) {
    fragment.runOnViewCreated {
        // viewLifecycleOwner is read inside the block, because a Fragment throws when it is read
        // while no view exists.
        collectOnLifecycle(fragment.viewLifecycleOwner, minActiveState, action)
    }
}
