/*
 * Contract for handlers that apply a span of spanClass, named by tag, from start to end in an
 * AnnotatedString.Builder.
 */
package com.alvizo.composable

import androidx.compose.ui.text.AnnotatedString

interface SpanHandler {
    val tag: String
    val spanClass: Class<out Any>
    fun applySpan(
        span: Any,
        start: Int,
        end: Int,
        destination: AnnotatedString.Builder,
        spanContext: SpanContext
    )
}
