package com.alvizo.support

import kotlin.properties.Delegates
import kotlinx.coroutines.CoroutineScope

/** flow of [Int] resources ids */
class IdResFlow(scope: CoroutineScope, _ids: IntArray) : PositionFlow<Int>(scope) {

    /**
     * Only assigning a new array triggers onUpdateData; changing elements in place does not.
     */
    var ids: IntArray by Delegates.observable(_ids) { _, _, _ ->
        onUpdateData()
    }

    /** create empty flow */
    constructor(scope: CoroutineScope) : this(scope, IntArray(0))

    /** ids as data values */
    override val dataValues: Iterable<Int> get() = ids.asIterable()

    override val defaultValue: (Int) -> Int get() {
        // Every position defaults to -1.
        return { -1 }
    }
}
