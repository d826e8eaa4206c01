/*
 * Bridges Kotlin flows and Android data-binding observables. Each converter creates an observable,
 * collects the flow in the given scope, and sets every emitted value on the main dispatcher,
 * returning the observable at once. Collection ends when the scope is cancelled. The callback
 * helper registers a change listener and returns the receiver for chaining.
 */
package com.alvizo.widget

import androidx.databinding.Observable
import androidx.databinding.ObservableBoolean
import androidx.databinding.ObservableField
import androidx.databinding.ObservableInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

inline fun <reified T: Observable> T.addOnPropertyChanged(crossinline callback: T.() -> Unit): T {
    addOnPropertyChangedCallback(object: Observable.OnPropertyChangedCallback(){
        override fun onPropertyChanged(sender: Observable, propertyId: Int) {
            // Because T is reified, this cast is checked at runtime, so the callback runs with the
            // observable typed as T.
            callback(sender as T)
        }
    })
    return this
}

/**
 * The field holds null until the flow first emits.
 */
fun <T> Flow<T>.asObservableField(scope: CoroutineScope) = ObservableField<T>().also { field ->
    onEach {
        withContext(Dispatchers.Main) {
            field.set(it)
        }
    }.launchIn(scope)
}

fun Flow<Boolean>.asObservableBoolean(scope: CoroutineScope) = ObservableBoolean().also { ob ->
    onEach {
        withContext(Dispatchers.Main) {
            ob.set(it)
        }
    }.launchIn(scope)
}

/**
 * The initial value shows until the flow first emits.
 */
fun Flow<Boolean>.asObservableBoolean(scope: CoroutineScope, initialValue: Boolean) = ObservableBoolean(initialValue).also { ob ->
    onEach {
        withContext(Dispatchers.Main) {
            ob.set(it)
        }
    }.launchIn(scope)
}

fun Flow<Int>.asObservableInt(scope: CoroutineScope) = ObservableInt().also { oi ->
    onEach {
        withContext(Dispatchers.Main) {
            oi.set(it)
        }
    }.launchIn(scope)
}

fun Flow<Int>.asObservableInt(scope: CoroutineScope, initialValue: Int) = ObservableInt(initialValue).also { oi ->
    onEach {
        withContext(Dispatchers.Main) {
            oi.set(it)
        }
    }.launchIn(scope)
}
