package cn.elrozo.coach.ui.main

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/**
 * Walks the wrapper chain down to the hosting activity; null when the context has none, such as
 * the application context.
 */
fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
