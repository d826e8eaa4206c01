/*
 * Draws an image from either a bitmap or a painter inside a Box aligned at top start, then draws
 * optional extra content over it. Both public overloads wrap their source in a PreviewImage and
 * forward every argument unchanged to one private composable. That composable picks the matching
 * Image call by the wrapper's type and sizes it through inscribe.
 */
package com.alvizo.composable

import androidx.compose.foundation.Image
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.unit.dp

/**
 * Default image modifier, a 188 dp square with a 1 dp black border, shared by both public
 * overloads.
 */
private val defaultImageModifier = Modifier
    .size(188.dp)
    .border(BorderStroke(1.dp, Color.Black))
/**
 * Empty default, so callers that pass no content get only the image.
 */
private val defaultAdditionalContent: @Composable BoxScope.() -> Unit = {}

@Composable
fun PreviewBox(
    bitmap: ImageBitmap,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    imageModifier: Modifier = defaultImageModifier,
    colorFilter: ColorFilter? = null,
    content: @Composable BoxScope.() -> Unit = defaultAdditionalContent,
) {
    PreviewBox(
        image = PreviewImage.IsBitmap(bitmap),
        modifier = modifier,
        contentDescription = contentDescription,
        imageModifier = imageModifier,
        colorFilter = colorFilter,
        content = content
    )
}

@Composable
fun PreviewBox(
    painter: Painter,
    modifier: Modifier = Modifier,
    contentDescription: String? = null,
    imageModifier: Modifier = defaultImageModifier,
    colorFilter: ColorFilter? = null,
    content: @Composable BoxScope.() -> Unit = defaultAdditionalContent,
) {
    PreviewBox(
        image = PreviewImage.IsPainter(painter),
        modifier = modifier,
        contentDescription = contentDescription,
        imageModifier = imageModifier,
        colorFilter = colorFilter,
        content = content
    )
}

/**
 * The Box's content alignment applies to both the image and content, so each is placed at top
 * start unless its own modifier aligns it elsewhere.
 */
@Composable
private fun PreviewBox(
    image: PreviewImage,
    modifier: Modifier,
    contentDescription: String?,
    imageModifier: Modifier,
    colorFilter: ColorFilter?,
    content: @Composable BoxScope.() -> Unit,
) = Box(modifier, contentAlignment = Alignment.TopStart) {
    // The painter branch passes its intrinsic size to inscribe, and the bitmap branch passes its
    // pixel width and height.
    when (image) {
        is PreviewImage.IsPainter -> Image(
            painter = image.painter,
            contentDescription = contentDescription,
            modifier = imageModifier.inscribe(image.painter.intrinsicSize),
            colorFilter = colorFilter
        )

        is PreviewImage.IsBitmap -> Image(
            bitmap = image.bitmap,
            contentDescription= contentDescription,
            modifier = imageModifier.inscribe(image.bitmap.width, image.bitmap.height),
            colorFilter = colorFilter
        )
    }
    // Called after Image, so the extra content is drawn above the image.
    content()
}
