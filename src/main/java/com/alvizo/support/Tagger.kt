/*
 * Implements Tag by forwarding each log level to android.util.Log under the constructor's tag, so
 * companions can delegate Tag to a subclass instance.
 */
package com.alvizo.support

import androidx.annotation.Keep

@Keep
abstract class Tagger(override val TAG: String) : Tag {
    override val log: Tag.Log = object : Tag.Log {
        override fun e(message: String) {
            android.util.Log.e(TAG, message)
        }
        override fun w(message: String) {
            android.util.Log.w(TAG, message)
        }
        override fun d(message: String) {
            android.util.Log.d(TAG, message)
        }
        override fun i(message: String) {
            android.util.Log.i(TAG, message)
        }
    }
}
