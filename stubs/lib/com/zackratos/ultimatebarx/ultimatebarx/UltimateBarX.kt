// Stand-in for UltimateBarX (com.zackratos.ultimatebarx), which no registry serves: statusBarOnly,
// doing its window work on the platform's own flags.
package com.zackratos.ultimatebarx.ultimatebarx

import android.app.Activity
import android.view.View
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig

@Suppress("DEPRECATION")
fun Activity.statusBarOnly(block: BarConfig.() -> Unit) {
    val config = BarConfig().apply(block)
    var flags = window.decorView.systemUiVisibility
    flags = if (config.fitWindow) flags and (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE).inv()
    else flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
    flags = if (config.light) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    window.decorView.systemUiVisibility = flags
    window.statusBarColor = config.background.color
}
