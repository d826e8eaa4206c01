/*
 * Gives the ImageView's drawable, or null when there is none or it is a BitmapDrawable without a
 * bitmap.
 */
package com.alvizo.widget

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.widget.ImageView

/**
 * Returns view's image drawable if available
 */
val ImageView.imageDrawable: Drawable?
    get() = drawable?.let {
        if (it is BitmapDrawable && it.bitmap == null) {
            null
        } else {
            it
        }
    }
