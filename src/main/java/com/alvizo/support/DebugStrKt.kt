/*
 * Formats an object's identity or hash code as eight zero-padded hex digits; null hashes to 0.
 */
package com.alvizo.support

private fun Int.debugStr(): String {
    return Integer.toHexString(this).padStart(8, '0')
}

fun Any?.identityStr(): String = System.identityHashCode(this).debugStr()
fun Any?.hashStr(): String = (this?.hashCode() ?: 0).debugStr()
