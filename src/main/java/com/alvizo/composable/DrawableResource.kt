/*
 * Loads a drawable resource for the current context and theme, optionally tinted, and renders one
 * or more drawables into a bitmap-backed painter for Compose. drawableResource passes
 * rememberDrawable's result straight into painterDrawables. rememberResourcePath adds the
 * resource's resolved string, which becomes part of the drawable's remember key. The bitmap is
 * rebuilt only when the layer drawables change.
 */
package com.alvizo.composable

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.util.TypedValue
import androidx.annotation.AnyRes
import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asAndroidColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.res.ResourcesCompat

@Composable
fun drawableResource(@DrawableRes id: Int): Painter {
    // A one-element array makes painterDrawables draw the drawable directly rather than wrapping
    // it in a LayerDrawable.
    return painterDrawables(rememberDrawable(id).let { arrayOf(it) })
}

@Composable
private fun rememberResourcePath(context: Context, @AnyRes id: Int): CharSequence {
    // One TypedValue is kept across recompositions and overwritten by each lookup.
    val value = remember { TypedValue() }
    return remember(id) {
        // resolveRefs is true, so references are followed to the final value; if that value
        // carries no string, the !! below throws.
        context.resources.getValue(id, value, true)
        value.string
    }!!
}

@Composable
fun rememberDrawable(@DrawableRes id: Int, tint: Color = Color.Unspecified): Drawable {
    val context = LocalContext.current
    val path = rememberResourcePath(context, id)
    // The id is not a key itself but reaches the key through the path derived from it; a theme or
    // tint change reloads the drawable.
    return remember(context.theme, path, tint) {
        ResourcesCompat.getDrawable(context.resources, id, context.theme)?.apply {
            // Unspecified tint clears any color filter
            val filter = if (tint == Color.Unspecified) null else ColorFilter.tint(tint)
            setColorFilter(filter?.asAndroidColorFilter())
        } ?: error("Cannot load drawable $id")
    }
}

@Composable
fun painterDrawables(layers: Array<Drawable>): Painter {
    // Each array element is its own key, so a new array holding the same drawables keeps the
    // existing bitmap.
    val image = remember(*layers) {
        // With several layers, the first array element is drawn at the bottom.
        val drawable = if (layers.size == 1) layers.first() else LayerDrawable(layers)
        // The bitmap takes the drawable's intrinsic size; createBitmap throws if either dimension
        // is not positive.
        Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        ).let { bitmap ->
            Canvas(bitmap).also { canvas ->
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
            bitmap.asImageBitmap()
        }
    }
    return BitmapPainter(image = image)
}
