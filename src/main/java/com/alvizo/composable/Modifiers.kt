/*
 * Sizing and visibility modifiers: inscribe sets an aspect ratio taken from a size, and visibility
 * or hideUnless add Invisible so content keeps its space but is hidden.
 */
package com.alvizo.composable

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size

fun Modifier.inscribe(width: Int, height: Int): Modifier {
    return inscribe(Size(width = width.toFloat(), height = height.toFloat()))
}

fun Modifier.inscribe(size: Size): Modifier {
    check(size != Size.Unspecified && !size.width.isNaN() && !size.height.isNaN() && size.height != 0f) {
        "Cannot inscribe image to invalid size ${size.width} x ${size.height}"
    }
    // For 200 x 100 the ratio is 2 and width constraints are tried first; for 100 x 200 it is 0.5
    // and height goes first.
    return this.aspectRatio(
        ratio = size.width / size.height,
        matchHeightConstraintsFirst = size.width < size.height
    )
}

fun Modifier.visibility(visible: Boolean): Modifier = if (!visible) {
    this.then(Invisible)
} else {
    this
}

fun Modifier.hideUnless(visible: Boolean) = visibility(visible)
