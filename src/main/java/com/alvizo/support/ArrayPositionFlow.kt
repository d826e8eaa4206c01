/*
 * Serves a fixed array through PositionFlow, starting at the index of initialValue (-1 when
 * absent) and giving initialValue as the default value for any index.
 */
package com.alvizo.support

import kotlinx.coroutines.CoroutineScope

class ArrayPositionFlow<T> (
    scope: CoroutineScope,
    private val data: Array<T>,
    private val initialValue: T
): PositionFlow<T>(scope, -1) {
    init {
        value = dataValues.indexOf(initialValue)
    }

    override val dataValues: Iterable<T> get() = data.asIterable()
    override val defaultValue: ((Int)->T) get() = { initialValue }
}
