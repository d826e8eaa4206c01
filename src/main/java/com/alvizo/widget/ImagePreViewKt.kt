/*
 * Returns a drawable's pixel size after an optional matrix: 0x0 with no drawable, the intrinsic
 * size for a null or identity matrix, otherwise the size of the mapped bounds.
 */
@file:JvmName("ImagePreViewKt")

package com.alvizo.widget

import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.util.Size

internal fun computeSize(drawable: Drawable?, matrix: Matrix?): Size {
    return if (drawable == null) {
        Size(0, 0)
    } else if(matrix == null || matrix.isIdentity){
        Size(drawable.intrinsicWidth, drawable.intrinsicHeight)
    } else {
        // support ScaleType.MATRIX
        val buffer = RectF(0f, 0f, drawable.intrinsicWidth.toFloat(), drawable.intrinsicHeight.toFloat())
        matrix.mapRect(buffer)
        val result = Rect()
        // roundOut rounds the edges outward, so fractional mapped edges never shrink the size.
        buffer.roundOut(result)
        Size(result.width(), result.height())
    }

}
