/*
 * Defines the SDK's unchecked exception, whose constructors can fill the message pattern from
 * parameters and may wrap an underlying cause.
 */
package com.alvizo.scanning

import com.alvizo.support.SdkTagger
import com.alvizo.support.Tag

/**
 * ScanningSDK-related exceptions.
 */
class ScanningSdkException : RuntimeException {
    companion object : Tag by SdkTagger("ScanningSdkException")

    constructor(message: String) : super(message)

    /**
     * The message is used as a String.format pattern, so "page %d" with param 3 becomes "page 3".
     */
    constructor(message: String, vararg params: Any?) : super(message.format(*params))

    constructor(cause: Throwable, message: String, vararg params: Any?) : super(message.format(*params), cause)
}
