/*
 * Converts Android text spans into Compose annotations on an AnnotatedString.Builder, with one
 * enum entry for each supported span type. Each entry reports the span class it handles through
 * spanClass. Its applySpan casts the incoming span to that class and adds a style or a link over
 * the range start to end. A caller should match a span against spanClass before calling applySpan,
 * because the cast throws for any other type.
 */
package com.alvizo.composable

import android.graphics.Typeface
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration

enum class DefaultSpanHandlers: SpanHandler {
    URL {
        override val spanClass = URLSpan::class.java

        override fun applySpan(
            span: Any,
            start: Int,
            end: Int,
            destination: AnnotatedString.Builder,
            spanContext: SpanContext,
        ) {
            val url = (span as URLSpan).url.toString()
            destination.addLink(LinkAnnotation.Url(url), start, end)
            // The link is added even when urlStyle is null, and in that case this handler adds no
            // extra visual style to the range.
            spanContext.urlStyle?.let { destination.addStyle(it, start, end) }
        }
    },
    BACKGROUND_COLOR {
        override val spanClass = BackgroundColorSpan::class.java

        override fun applySpan(
            span: Any,
            start: Int,
            end: Int,
            destination: AnnotatedString.Builder,
            spanContext: SpanContext,
        ) {
            // The span's packed ARGB int is wrapped by Color(Int), so for example 0xFFFF0000
            // becomes an opaque red background.
            destination.addStyle(
                SpanStyle(background = Color((span as BackgroundColorSpan).backgroundColor)),
                start, end,
            )
        }
    },
    FOREGROUND_COLOR {
        override val spanClass = ForegroundColorSpan::class.java

        override fun applySpan(
            span: Any,
            start: Int,
            end: Int,
            destination: AnnotatedString.Builder,
            spanContext: SpanContext,
        ) {
            destination.addStyle(
                SpanStyle(color = Color((span as ForegroundColorSpan).foregroundColor)),
                start, end,
            )
        }
    },
    UNDERLINE {
        override val spanClass = UnderlineSpan::class.java

        override fun applySpan(
            span: Any,
            start: Int,
            end: Int,
            destination: AnnotatedString.Builder,
            spanContext: SpanContext,
        ) {
            // The span carries no data, so only its range is used.
            destination.addStyle(SpanStyle(textDecoration = TextDecoration.Underline), start, end)
        }
    },
    STYLE {
        override val spanClass = StyleSpan::class.java

        override fun applySpan(
            span: Any,
            start: Int,
            end: Int,
            destination: AnnotatedString.Builder,
            spanContext: SpanContext,
        ) {
            // Map Typeface style flags to the matching weight and style
            return with((span as StyleSpan).style) {
                // Typeface.NORMAL and any other value fall to else, which still adds an empty
                // SpanStyle that changes nothing.
                when(this) {
                    Typeface.BOLD -> SpanStyle(fontWeight = FontWeight.Bold)
                    Typeface.ITALIC -> SpanStyle(fontStyle = FontStyle.Italic)
                    // BOLD_ITALIC sets both fields in one SpanStyle instead of adding two separate
                    // styles.
                    Typeface.BOLD_ITALIC -> SpanStyle(
                        fontWeight = FontWeight.Bold,
                        fontStyle = FontStyle.Italic
                    )
                    else -> SpanStyle()
                }.let {
                    destination.addStyle(it, start, end)
                }
            }
        }
    };

    /**
     * Derived from the runtime class of each entry rather than from its enum name.
     */
    override val tag: String = this.javaClass.name
}
