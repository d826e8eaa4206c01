package com.alvizo.scanning

/**
 * The mode that camera flash was been fired
 */
enum class FlashMode {
    UNDEFINED,
    NOT_FIRED,
    FIRED;

    /**
     * Based on the ordinal, so reordering the constants changes the returned numbers.
     */
    fun toInt() = ordinal
}
