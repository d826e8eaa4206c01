/*
 * Sealed wrapper that lets PreviewBox take a Painter or an ImageBitmap as one type.
 */
package com.alvizo.composable

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.Painter

internal sealed class PreviewImage {
    class IsPainter(val painter: Painter) : PreviewImage()
    class IsBitmap(val bitmap: ImageBitmap) : PreviewImage()
}
