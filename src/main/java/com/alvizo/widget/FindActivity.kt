package com.alvizo.widget

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Returns base activity or attached to ContextWrapper
 */
val Context?.topActivity: Activity?
    get() = when(this) {
        is Activity -> this
        is ContextWrapper -> this.baseContext.topActivity
        else -> null
    }
