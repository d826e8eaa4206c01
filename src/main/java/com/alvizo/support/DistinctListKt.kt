/*
 * Cuts each list a Flow emits down to the items whose keys had no equivalent in the list emitted
 * just before, with variants that set the key or the equivalence test.
 */
package com.alvizo.support

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

private val defaultKeySelector = { obj: Any? -> obj }
private val defaultAreEquivalent = { oldIdentifier: Any?, newIdentifier: Any? -> oldIdentifier == newIdentifier }

fun <T> Flow<List<T>>.distinctList(): Flow<List<T>> =
    distinctListImpl(this, defaultKeySelector, defaultAreEquivalent)

/**
 * The cast lets the typed test run on keys, which here are the items themselves.
 */
@Suppress("UNCHECKED_CAST")
fun <T> Flow<List<T>>.distinctList(areEquivalent: (old: T, new: T) -> Boolean): Flow<List<T>> =
    distinctListImpl(this, defaultKeySelector, areEquivalent as (Any?, Any?) -> Boolean)

fun<T, K> Flow<List<T>>.distinctListBy(keySelector: (old: T) -> K): Flow<List<T>> =
    distinctListImpl(this, keySelector, defaultAreEquivalent)

private fun <T> distinctListImpl(source: Flow<List<T>>, keySelector: (old: T) -> Any?, areEquivalent: (old: Any?, new: Any?) -> Boolean = { key1, key2 -> key1 == key2 } ): Flow<List<T>> {
    return flow {
        var previousKeys = emptySet<Any?>()
        source.collect { nextList ->
            // Emit only items whose keys have no equivalent in the previous list
            val keysSets = nextList.map(keySelector).toSet()
            // Each new key is tested against every previous key, so the first list passes whole
            // and duplicate keys collapse.
            val keysSetsToEmit = keysSets.filterNot { key -> previousKeys.any { areEquivalent(it, key) } }.toSet()
            // Holds all keys of this list, not only the emitted ones, so an item that stays in
            // successive lists is emitted just once.
            previousKeys = keysSets

            emit(nextList.filter { keysSetsToEmit.contains(keySelector(it)) })
        }
    }
}
