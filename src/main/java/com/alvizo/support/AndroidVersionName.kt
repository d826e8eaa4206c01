/*
 * Returns the name of the public int field of versionCodes with the largest value not above
 * sdkInt, or an empty string when none qualifies.
 */
package com.alvizo.support

import java.util.TreeMap

internal fun androidVersionName(versionCodes: Class<*>, sdkInt: Int): String {
    // Version codes sorted by value
    val versions = TreeMap<Int, String>()
    for (field in versionCodes.fields) {
        try {
            // The Any() argument is ignored when reading static fields; if two fields share a
            // value, the later one overwrites the earlier.
            versions[field.getInt(Any())] = field.name
        } catch (e: IllegalAccessException) {
        }
    }
    var versionName = ""
    // The TreeMap iterates in ascending order, so with fields 1, 2 and 3 and sdkInt 2 the loop
    // keeps the name for 2 and stops at 3.
    for ((key, value) in versions) {
        if (key > sdkInt) {
            break
        } else {
            versionName = value
        }
    }
    return versionName
}
