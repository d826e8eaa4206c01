/*
 * Blends two matrices for property animations by interpolating each of their nine values and
 * returning a new Matrix.
 */
package com.alvizo.widget

import android.graphics.Matrix

class MatrixEvaluator: android.animation.TypeEvaluator<Matrix> {
    /**
     * Built with a reuse array, so each call writes into the same nine-element buffer.
     */
    private val arrayEvaluator = android.animation.FloatArrayEvaluator(FloatArray(9))
    override fun evaluate(fraction: Float, startValue: Matrix, endValue: Matrix): Matrix {
        val startArray = FloatArray(9)
        startValue.getValues(startArray)
        val endArray = FloatArray(9)
        endValue.getValues(endArray)
        return Matrix().apply {
            setValues(arrayEvaluator.evaluate(fraction, startArray, endArray))
        }
    }
}
