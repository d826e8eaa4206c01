/*
 * Inflates a menu resource into the menu that a wrapper holds in its mWrappedObject field, reached
 * by reflection. It falls back to the given menu when that field is absent.
 */
package com.alvizo.support

import android.annotation.SuppressLint
import android.view.ActionMode
import android.view.Menu
import androidx.annotation.MenuRes

@SuppressLint("RestrictedApi")
@Suppress("FunctionName")
@SuppressWarnings("RestrictedApi")
fun ActionMode.supportInflate(@MenuRes menuRes: Int, menu: Menu?) {
    var target = menu
    if (menu != null) {
        try {
            // getDeclaredField searches only the menu's own class, not its superclasses.
            menu::class.java.getDeclaredField("mWrappedObject").run {
                isAccessible = true
                val wrapped = get(menu)
                if (wrapped == null || wrapped is Menu) {
                    target = wrapped as Menu?
                }
            }
        } catch (failure: ReflectiveOperationException) {
            // keep the original menu
        }
    }
    menuInflater.inflate(menuRes, target)
}
