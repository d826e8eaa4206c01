/*
 * Stores an orientation as its integer code in Intent extras or Bundle entries and reads it back
 * through fromInt. A missing key yields the given default, Undefined unless overridden. An
 * unrecognized stored code comes back as Undefined.
 */
package com.alvizo.scanning

import android.content.Intent
import android.os.Bundle

fun ScanOrientation?.orUndefined(): ScanOrientation = this ?: ScanOrientation.Undefined

fun Int.toScanOrientation(): ScanOrientation = ScanOrientation.fromInt(this)

fun Intent.putOrientationExtra(name: String, orientation: ScanOrientation): Intent = putExtra(name, orientation.toInt())

fun Intent.getOrientationExtra(name: String, default: ScanOrientation = ScanOrientation.Undefined): ScanOrientation
    = getIntExtra(name, default.toInt()).toScanOrientation()

fun Bundle.putOrientation(name: String, orientation: ScanOrientation): Unit = putInt(name, orientation.toInt())

fun Bundle.getOrientation(name: String, default: ScanOrientation = ScanOrientation.Undefined): ScanOrientation
    = getInt(name, default.toInt()).toScanOrientation()
