/*
 * Gives each device kind a fixed integer code that toInt returns, so callers can pass a number
 * instead of the constant.
 */
package com.alvizo.scanning

/**
 * Defined Apple device
 * Use Android
 */
enum class Device(private val value: Int) {
    /**
     * UNKNOWN is the only constant whose code is zero.
     */
    UNKNOWN(0),
    ANDROID(0x00000001),
    IPHONE_4(0x000A1349),
    IPHONE_4S(0x000A1431),
    IPHONE_5(0x000A1428),
    IPHONE_5C(0x000A1456),
    IPHONE_5S(0x000A1453),
    IPHONE_SE(0x000A1723),
    IPHONE_6(0x000A1522),
    IPHONE_6_PLUS(0x000A1549),
    IPHONE_6S_PLUS(0x000A1634),
    IPHONE_6S(0x000A1633),
    IPHONE_7_PLUS(0x000A1661),
    IPHONE_7(0x000A1660),
    IPHONE_8_PLUS(0x000A1864),
    IPHONE_8(0x000A1863),
    IPHONE_X(0x000A1865),
    IPAD(0x000A1219),
    IPAD_2(0x000A1395),
    IPAD_3(0x000A1416),
    IPAD_4(0x000A1458),
    IPAD_5(0x000A1822),
    IPAD_MINI(0x000A1432),
    IPAD_MINI_2(0x000A1489),
    IPAD_MINI_3(0x000A1599),
    IPAD_MINI_4(0x000A1538),
    IPAD_AIR(0x000A1474),
    IPAD_AIR_2(0x000A1566),
    IPAD_PRO_2015(0x000A1584),
    IPAD_PRO_2(0x000A1670);

    /**
     * Returns the constructor value, not the ordinal. All codes are distinct but not in
     * declaration order (IPHONE_6S_PLUS 0x000A1634 comes before IPHONE_6S 0x000A1633), so the
     * ordinal cannot stand in for them.
     */
    fun toInt() = value
}
