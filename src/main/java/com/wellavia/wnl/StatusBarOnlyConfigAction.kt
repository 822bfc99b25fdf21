/*
 * A bar setup action that turns fitWindow off and light on. It gives the bar a fresh background
 * whose color is fully transparent, and it changes no other BarConfig fields.
 */
package com.wellavia.wnl

import android.graphics.Color

import com.zackratos.ultimatebarx.ultimatebarx.bean.BarBackground
import com.zackratos.ultimatebarx.ultimatebarx.bean.BarConfig

internal object StatusBarOnlyConfigAction : (BarConfig) -> Unit {
    override fun invoke(config: BarConfig) {
        config.fitWindow = false
        config.light = true
        config.background = BarBackground.newInstance().apply { color = Color.TRANSPARENT }
    }
}
