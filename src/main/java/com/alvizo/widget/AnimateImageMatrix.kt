/*
 * Starts an animation of an ImageView's image matrix, and marks a view so the binding adapter
 * applies its next matrix without animating.
 */
package com.alvizo.widget

import android.animation.Animator
import android.animation.ValueAnimator
import android.graphics.Matrix
import android.widget.ImageView

import com.alvizo.support.R

import kotlin.jvm.JvmOverloads

@JvmOverloads
fun ImageView.animateImageMatrix(
    transformDuration: Long,
    matrix: Matrix,
    startMatrix: Matrix = imageMatrix,
    callback: (Matrix) -> Unit = {}
): Animator {
    // Both ends are copied so later changes to the caller's matrices do not alter the animation;
    // the animator is already running when returned.
    return ValueAnimator.ofObject(MatrixEvaluator(), Matrix(startMatrix), Matrix(matrix)).apply {
        duration = transformDuration
        addUpdateListener {
            val animatedMatrix = it.animatedValue as Matrix
            imageMatrix = animatedMatrix
            callback(animatedMatrix)
        }
    }.apply {
        start()
    }
}

fun ImageView.skipMatrixAnimation() =
    setTag(R.id.image_matrix_skip_animation, true)
