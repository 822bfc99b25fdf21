// Stand-in for UltimateBarX's BarBackground, which no registry serves.
package com.zackratos.ultimatebarx.ultimatebarx.bean

import android.graphics.Color

class BarBackground {
    var color = Color.BLACK

    companion object {
        fun newInstance() = BarBackground()
    }
}
