package com.alvizo.scanning

import android.graphics.Bitmap
import android.graphics.Matrix

/**
 * Deprecated; maps the orientation to a matrix for this bitmap's size.
 */
@Deprecated(message = "Will be removed.")
fun Bitmap.makeTransform(orientation: ScanOrientation): Matrix {
    return ScanningSdkLibrary.Helper().makeTransform(orientation, width, height)
}

@Deprecated(message = "Will be removed.")
fun Bitmap?.safeMakeTransform(orientation: ScanOrientation?): Matrix {
    // A null bitmap or orientation gives an identity matrix instead of throwing.
    return if (this != null && orientation != null) {
        ScanningSdkLibrary.Helper().makeTransform(orientation, width, height)
    }  else {
        Matrix()
    }
}

@Deprecated(message = "Will be removed.")
fun Bitmap.transform(orientation: ScanOrientation): Bitmap {
    return if (orientation.isDisplay) {
        // Original as it is
        this
    } else {
        // Filtering is on, so transformed pixels are interpolated.
        Bitmap.createBitmap(this, 0, 0, width, height, makeTransform(orientation), true)
    }
}
