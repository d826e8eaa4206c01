package com.alvizo.composable

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember

fun LazyListState.isScrolledToEnd(): Boolean {
    val visibleItemsInfo = layoutInfo.visibleItemsInfo
    if (layoutInfo.totalItemsCount == 0) {
        return false
    }
    // Safe only because an empty list returned above.
    val lastVisibleItem = visibleItemsInfo.last()
    val viewportHeight = layoutInfo.viewportEndOffset + layoutInfo.viewportStartOffset

    // True when the last item's bottom edge is within the viewport; a partly visible last item
    // gives false.
    return (lastVisibleItem.index + 1 == layoutInfo.totalItemsCount &&
            lastVisibleItem.offset + lastVisibleItem.size <= viewportHeight)
}

@Composable
fun LazyListState.rememberIsScrolledToEnd(): State<Boolean> {
    return remember(this) {
        // Readers recompose only when the result flips, not on every scroll.
        derivedStateOf { this.isScrolledToEnd() }
    }
}
