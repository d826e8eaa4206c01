package com.alvizo.composable

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Base class for One Shot Event: error message
 * to show, navigation event and so on
 *
 * UI Event Primitive. Warning! UI event are emitted during composition so these events may be raised multiple times.
 */
sealed class UiEvent<out T> {
    /**
     * Consumed carries no content; a fresh instance is stored after each handled event.
     */
    internal class Consumed<out T> : UiEvent<T>()
    internal class Raised<out T>(val content: T) : UiEvent<T>()
}

@Composable
fun <T> rememberUiEvent(handler: @Composable (T) -> Unit): MutableState<UiEvent<T>> {
    // Starts as Consumed, so the handler does not run on the first composition.
    val state = remember { mutableStateOf<UiEvent<T>>(UiEvent.Consumed()) }
    state.value.let { event ->
        if (event is UiEvent.Raised) {
            // The handler runs inside composition, so it can run again if composition restarts
            // before the reset below takes effect.
            handler(event.content)
            // Consume event
            state.value = UiEvent.Consumed()
        }
    }
    return state
}

@Composable
fun rememberUiEvent(handler: @Composable () -> Unit): MutableState<UiEvent<Unit>> =
    rememberUiEvent<Unit> { handler() }


fun <T> MutableState<UiEvent<T>>.raiseUiEvent(content: T) {
    // Each raise stores a new Raised instance, so raising equal content twice still changes the
    // state.
    value = UiEvent.Raised(content)
}

fun MutableState<UiEvent<Unit>>.raiseUiEvent() =
    raiseUiEvent(Unit)
