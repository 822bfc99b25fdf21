// Stand-in for UltimateBarX's BarConfig, which no registry serves.
package com.zackratos.ultimatebarx.ultimatebarx.bean

import android.graphics.Color

class BarConfig {
    var fitWindow = true
    var light = false
    var background: BarBackground = BarBackground.newInstance()

    fun transparent() {
        fitWindow = false
        background = BarBackground.newInstance().apply { color = Color.TRANSPARENT }
    }
}
