package com.alvizo.composable

import android.text.Spanned
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.core.text.HtmlCompat
import androidx.core.text.TextUtilsCompat

val defaultSpanHandlers: List<SpanHandler> = DefaultSpanHandlers.entries

/**
 * Convert given HTML formatted string to AnnotatedString. Replace arguments in this String
 * prior to conversion
 *
 * @param args arguments to be replaced in formatting pattern
 * @return result of conversion
 */
fun String.htmlToAnnotatedString(
    defaultStyle: SpanStyle? = null,
    urlStyle: SpanStyle? = null,
    vararg args: Any,
): AnnotatedString {
    // String arguments are HTML-escaped before substitution so they show as literal text, not
    // markup. Other types are passed as they are.
    return String.format(this, *(args.map { arg ->
        when (arg) {
            is String -> TextUtilsCompat.htmlEncode(arg)
            else -> arg
        }
    }.toTypedArray())).let { style ->
        HtmlCompat.fromHtml(style, HtmlCompat.FROM_HTML_MODE_COMPACT).toAnnotatedString(defaultStyle, urlStyle)
    }
}

/**
 * Convert Spanned into AnnotatedString
 */
fun CharSequence.toAnnotatedString(
    defaultStyle: SpanStyle? = null,
    urlStyle: SpanStyle? = null,
    handlers: List<SpanHandler> = defaultSpanHandlers
): AnnotatedString {
    // Empty input returns early, skipping the Spanned cast below.
    if (isEmpty()) {
        return AnnotatedString(toString())
    }
    return AnnotatedString.Builder().apply {
        // Non-empty input must be a Spanned, or this cast throws.
        val spanned = this@toAnnotatedString as Spanned
        // Append text first and then apply each span
        append(spanned)

        // The default style spans the whole text and is added before any handler styles.
        defaultStyle?.let { style ->
            addStyle(style, 0, length)
        }

        val context = SpanContext(urlStyle)
        // Handlers run in list order, all sharing one context, and each span is applied over its
        // own start and end range.
        handlers.forEach { spanHandler ->
            spanned.getSpans(0, length, spanHandler.spanClass).forEach { span ->
                spanHandler.applySpan(span, spanned.getSpanStart(span), spanned.getSpanEnd(span), this, context)
            }
        }
    }.toAnnotatedString()
}
