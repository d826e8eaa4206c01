/*
 * Data-binding adapter that fits a bound matrix's result into the view's padded area, centres it
 * and animates the image matrix there, keeping the running animator in a view tag so each new
 * value cancels the previous one.
 */
package com.alvizo.widget

import android.animation.Animator
import android.graphics.Matrix
import android.graphics.RectF
import android.widget.ImageView

import androidx.core.view.doOnLayout
import androidx.databinding.BindingAdapter

import com.alvizo.support.R

import kotlin.jvm.JvmStatic
import kotlin.math.min

object AnimateMatrixBindingAdapter {

    @BindingAdapter("animateMatrix")
    @JvmStatic
    fun animateMatrix(image_view: ImageView, matrix: Matrix?) {
        with(image_view) {
            // Before its first layout the view's size is zero; the matrix is bound once it has one.
            if (width == 0 || height == 0) {
                doOnLayout { animateMatrix(image_view, matrix) }
                return
            }
            (getTag(R.id.image_matrix_animator) as? Animator)?.cancel()
            setTag(R.id.image_matrix_animator, null)
            if (matrix != null) {
                imageDrawable?.let { drawable ->
                    val bounds = RectF(
                        0f, 0f,
                        drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat()
                    ).apply {
                        matrix.mapRect(this)
                    }
                    val composedMatrix = Matrix(matrix).apply {
                        val w = (width - paddingLeft - paddingRight).toFloat()
                        val h = (height - paddingTop - paddingBottom).toFloat()
                        // Fit inside: a 200x100 content area and mapped bounds of 400x100 give
                        // min(0.5, 1.0) = 0.5.
                        val scale = min(w / bounds.width(), h / bounds.height())
                        postScale(scale, scale)

                        val point = floatArrayOf(
                            drawable.intrinsicWidth * 0.5f,
                            drawable.intrinsicHeight * 0.5f
                        )
                        // The drawable's centre is mapped through the scaled matrix, then
                        // translated onto the content centre.
                        mapPoints(point)
                        // Align center
                        postTranslate(w * 0.5f - point[0], h * 0.5f - point[1])
                    }

                    // A flag set by skipMatrixAnimation applies the result at once and is cleared,
                    // so it affects only one update.
                    if (getTag(R.id.image_matrix_skip_animation) == true) {
                        imageMatrix = composedMatrix
                        setTag(R.id.image_matrix_skip_animation, null)
                        return
                    }

                    setTag(
                        R.id.image_matrix_animator,
                        animateImageMatrix(
                            transformDuration = 1000,
                            matrix = composedMatrix
                        )
                    )
                } ?: setImageMatrix(Matrix())
            } else {
                // A null matrix is passed straight to the view once any animation has been
                // cancelled.
                imageMatrix = matrix
            }
        }
    }
}
