/*
 * Binds an activity's view binding through the library's lifecycle-bound property, with the
 * activity acting as its own lifecycle owner and onViewDestroyed receiving the binding when it is
 * released.
 */
package com.alvizo.support

import android.app.Activity

import androidx.activity.ComponentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.viewbinding.ViewBinding
import by.kirich1409.viewbindingdelegate.LifecycleViewBindingProperty

internal class ActivityViewBindingProperty<A : ComponentActivity, T : ViewBinding>(
    onViewDestroyed: (T) -> Unit, private val viewNeedsInitialization: Boolean = true, viewBinder: (A) -> T
) : LifecycleViewBindingProperty<A, T>(viewBinder, onViewDestroyed) {
    /**
     * The activity itself supplies the lifecycle, so the binding follows the activity rather than
     * a separate view lifecycle.
     */
    override fun getLifecycleOwner(thisRef: A): LifecycleOwner = thisRef

    /**
     * Always true when viewNeedsInitialization is false; otherwise the activity must already have
     * a window.
     */
    override fun isViewInitialized(thisRef: A): Boolean =
        !viewNeedsInitialization || (thisRef as Activity).window != null
}
