/*
 * Carries an optional URL span style for span handlers to use.
 */
package com.alvizo.composable

import androidx.compose.ui.text.SpanStyle

class SpanContext(
    val urlStyle: SpanStyle?,
)
