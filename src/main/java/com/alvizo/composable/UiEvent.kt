package com.alvizo.composable

/**
 * Base class for One Shot Event: error message
 * to show, navigation event and so on
 */
sealed interface UiEvent<T> {
    class Raised<T>(val content: T): UiEvent<T>
    /**
     * Carries no content; marks the event as handled so it is not shown again.
     */
    class Consumed<T>: UiEvent<T>
}
