@file:JvmName("NestedCoordinatorLayoutKt")

package com.alvizo.widget

import android.view.View

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment

/**
 * android.view.View extension to get root parent view marked as CoordinatorLayout
 * @return outermost parent CoordinatorLayout if exist, self otherwise
 */
fun View.findOuterCoordinator(): View {
    var view: View? = this
    // Starts as the receiver, so a view with no CoordinatorLayout above it returns itself.
    var result = view!!
    // Walks to the root and overwrites result each time, so the outermost coordinator wins,
    // including the receiver itself.
    do {
        if (view is CoordinatorLayout) {
            result = view
        }
        val parent = view?.parent
        // Stops at the first parent that is not a View, such as the view root or a detached view.
        view = if (parent is View) {
            parent
        } else {
            null
        }
    } while (view != null)

    return result
}

/**
 * androidx.fragment.app.Fragment extension to get root parent view marked as CoordinatorLayout
 * @return outermost parent CoordinatorLayout, or the fragment view if none present
 * @throws IllegalStateException if Fragment is not attached to a View
 */
fun Fragment.findOuterCoordinator(): View {
    return requireView().findOuterCoordinator()
}
