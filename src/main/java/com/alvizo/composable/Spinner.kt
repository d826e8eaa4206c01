/*
 * Shows a labelled dropdown picker: a read-only text field displays the chosen option, and tapping
 * it opens a menu of all options. The caller owns the selection and passes it back in as
 * selectedIndex after onIndexChanged reports a pick, while only the open/closed flag is kept here.
 * selectedIndex must be a valid index into options, so an empty array fails.
 */
package com.alvizo.composable

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalTextInputService

/*
 * Picker usin ExposedDropdownMenu in Material Design 3
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Spinner(
    modifier: Modifier = Modifier,
    label: String,
    options: Array<String>,
    selectedIndex: Int,
    onIndexChanged: (Int) -> Unit
) {
    // Survives recomposition, so the menu stays open until an item or dismissal resets it.
    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        // With no text input service, focusing the field cannot bring up a keyboard.
        CompositionLocalProvider(
            LocalTextInputService provides null // Disable keyboard input
        ) {
            // menuAnchor positions the menu relative to this field.
            TextField(
                value = options[selectedIndex],
                onValueChange = {},
                modifier = Modifier.menuAnchor(),
                enabled = false,
                readOnly = true,
                label = { Text(text = label) },
                trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            )
        }
        // exposedDropdownSize(true) makes the menu match the anchor field's width.
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
            modifier = Modifier.exposedDropdownSize(true),
        ) {
            // The callback gets the position in options, e.g. choosing the third entry reports 2.
            options.forEachIndexed({ i, option ->
                DropdownMenuItem(
                    text = {Text(text = option)},
                    onClick = {
                        expanded = false
                        onIndexChanged(i)
                    },
                    contentPadding = ExposedDropdownMenuDefaults.ItemContentPadding,
                )
            })
        }
    }
}
