/*
 * Previews Spinner with four fixed options, keeping the selected index in remembered state that
 * starts at 0, which is "One". onIndexChanged writes the new index back, so the recomposed Spinner
 * shows the chosen option.
 */
package com.alvizo.composable

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.tooling.preview.Preview

@Preview(showBackground = true)
@Composable
fun SpinnerPreview() {
    Surface {
        val items = arrayOf("One", "Two", "Three", "Four")
        // Remembered so that the selection survives recomposition inside the preview.
        var currentSelection by remember { mutableStateOf(0) }

        Spinner(
            label = "Spinner",
            options = items,
            selectedIndex = currentSelection,
            onIndexChanged = { currentSelection = it },
            modifier = Modifier.fillMaxSize(),
        )
    }
}
