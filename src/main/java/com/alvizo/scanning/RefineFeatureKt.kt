/*
 * Keeps a RefineFeature set to at most one Profile and one Shadows entry: each setter removes
 * every entry of that kind before adding, and each getter reads the first match, defaulting to
 * Original or false.
 */
package com.alvizo.scanning

/**
 * Indexes Type.values() by ordinal, so an out-of-range Int throws.
 */
fun Int.makeRefineProfile() = RefineFeature.Profile(RefineFeature.Profile.Type.values()[this])

val Set<RefineFeature>.profileType: RefineFeature.Profile.Type
    get() = filterIsInstance<RefineFeature.Profile>().firstOrNull()?.type
            ?: RefineFeature.Profile.Type.Original

fun MutableSet<RefineFeature>.setProfileType(profile: RefineFeature.Profile.Type) {
    removeAll { it is RefineFeature.Profile }
    add(RefineFeature.Profile(profile))
}

val Set<RefineFeature>.shadows: Boolean
    get() = filterIsInstance<RefineFeature.Shadows>().firstOrNull()?.shadows ?: false

fun MutableSet<RefineFeature>.setShadows(value: Boolean) {
    removeAll { it is RefineFeature.Shadows }
    add(RefineFeature.Shadows(value))
}

fun ScanCutout?.rectify(): RefineFeature = when {
    this == null -> RefineFeature.Rectify.SkipCutout
    else -> RefineFeature.Rectify.WithCutout(this)
}
