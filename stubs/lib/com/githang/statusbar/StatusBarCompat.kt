// Stand-in for StatusBarCompat (com.githang.statusbar), which no registry serves: the two calls
// this app makes, on the platform's own window flags.
package com.githang.statusbar

import android.app.Activity
import android.view.View
import android.view.Window

@Suppress("DEPRECATION")
object StatusBarCompat {
    fun setStatusBarColor(activity: Activity, color: Int, lightStatusBar: Boolean) {
        activity.window.statusBarColor = color
        setFlag(activity.window, View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, lightStatusBar)
    }

    fun setTranslucent(window: Window, translucent: Boolean) =
        setFlag(window, View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE, translucent)

    private fun setFlag(window: Window, flag: Int, on: Boolean) {
        val flags = window.decorView.systemUiVisibility
        window.decorView.systemUiVisibility = if (on) flags or flag else flags and flag.inv()
    }
}
