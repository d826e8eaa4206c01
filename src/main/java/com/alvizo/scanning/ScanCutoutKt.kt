/*
 * Null-tolerant deprecated copy: null stays null, otherwise the copy constructor duplicates it.
 */
package com.alvizo.scanning

import kotlin.ReplaceWith

@Deprecated(
	message = "Will be removed.",
	replaceWith = ReplaceWith("this?.let { ScanCutout(this) }", "com.alvizo.scanning.ScanCutout")
)
fun ScanCutout?.copy(): ScanCutout? = this?.let { ScanCutout(it) }
