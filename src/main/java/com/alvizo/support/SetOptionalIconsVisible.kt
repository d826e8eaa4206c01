/*
 * Makes popup menu items show their icons, using the public setter on API 29 and later and
 * reflection on older framework menus.
 */
package com.alvizo.support

import android.os.Build
import android.widget.PopupMenu

public fun PopupMenu.setOptionalIconsVisible(enabled: Boolean) {
    if (Build.VERSION.SDK_INT >= 29) {
        setForceShowIcon(enabled)
        return
    }

    // Calls the menu's non-public method by reflection; runCatching swallows any failure, so icons
    // just stay hidden.
    runCatching {
        menu.javaClass.getDeclaredMethod("setOptionalIconsVisible", Boolean::class.java)
            .apply { isAccessible = true }.invoke(menu, enabled)
    }
}

public fun androidx.appcompat.widget.PopupMenu.setOptionalIconsVisible(enabled: Boolean) {
    setForceShowIcon(enabled)
}
