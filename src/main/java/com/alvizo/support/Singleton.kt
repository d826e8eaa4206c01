/*
 * Creates one instance lazily under a lock from a creator that takes a parameter, then runs an
 * optional starter once on it. Both lambdas are cleared after use, so only the first caller's
 * params matter.
 */
package com.alvizo.support

import androidx.annotation.Keep

/**
 * Synchronized lazy holder with parametrized creator
 */
@Keep
open class Singleton<T : Any, P>(creator: (P) -> T) {
    @Volatile
    private var instance: T? = null

    private var creator: ((P) -> T)? = creator
    private var starter: ((T) -> Unit)? = null
    // Constructor
    constructor(creator: (P)->T, starter: (T)->Unit) : this(creator) {
        this.starter = starter
    }

    public fun getInstance(params: P) = instance ?: run {
        val instance = synchronized(this) {
            // Checks again under the lock because another thread may have created the instance
            // while this one waited.
            this.instance ?: this.creator!!.let { creator ->
                this.creator = null
                creator(params).also {
                    this.instance = it
                }
            }
        }
        // The starter is taken once and invoked outside the lock
        val starter = synchronized(this) {
            this.starter?.also {
                this.starter = null
            }
        }
        starter?.invoke(instance)
        instance
    }

    companion object : Tag by SdkTagger("Singleton")
}
