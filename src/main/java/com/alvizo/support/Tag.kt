/*
 * Declares a log tag and a four-level logging interface that implementers expose with it.
 */
package com.alvizo.support

import androidx.annotation.Keep

@Keep
interface Tag {
    val TAG: String

    @Keep
    interface Log {
        fun e(message: String)
        fun w(message: String)
        fun d(message: String)
        fun i(message: String)
    }

    val log: Tag.Log
}
