/*
 * Callback that receives the checkable view and its new checked state.
 */
package com.alvizo.widget

import android.widget.Checkable

fun interface OnCheckedChangeListener<T: Checkable> {
    fun onCheckedChanged(owner: T, isChecked: Boolean)
}
