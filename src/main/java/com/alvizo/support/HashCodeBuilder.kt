/*
 * Immutable hash accumulator: each combine returns a new builder holding value * 31 plus the
 * element's hash, with null counting as 0.
 */
package com.alvizo.support

@JvmInline
value class HashCodeBuilder private constructor(private val value: Int = 0) {

    constructor() : this(0)

    private fun combineHash(hash: Int): HashCodeBuilder {
        // Overflow wraps; from zero, combine(1) then combine(2) gives 1, then 33.
        return HashCodeBuilder(value * 31 + hash)
    }

    fun combine(obj: Any?): HashCodeBuilder {
        return combineHash(obj?.hashCode() ?: 0)
    }

    fun build(): Int = value
}
