/*
 * A layout modifier that measures its content with the incoming constraints and reports that size,
 * but never places the content, so it keeps its space while nothing is drawn.
 */
package com.alvizo.composable

import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.IntrinsicMeasurable
import androidx.compose.ui.layout.IntrinsicMeasureScope
import androidx.compose.ui.layout.LayoutModifier
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints

/**
 * Отменяет размещение объекта в дереве Composable, но возвращает размеры как у исходного объекта
 */
internal object Invisible : LayoutModifier {
    override fun MeasureScope.measure(
        measurable: Measurable,
        constraints: Constraints
    ): MeasureResult {
        val placeable = measurable.measure(constraints)
        // The block stays empty because the placeable is intentionally left unplaced.
        return layout(placeable.width, placeable.height) {
        }
    }
}
