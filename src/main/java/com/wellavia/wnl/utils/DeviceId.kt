/*
 * Reads the installed version code and the screen's pixel size.
 */
package com.wellavia.wnl.utils

import android.content.Context

object DeviceId {
    /**
     * The versionCode of the installed app, e.g. 116.
     */
    fun getAppver(context: Context): Int =
        context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode.toInt()

    /**
     * Screen size in pixels as "widthxheight".
     */
    fun getWH(context: Context): String {
        // displayMetrics reflects the current orientation, so width and height swap when the
        // screen rotates.
        val dm = context.resources.displayMetrics
        return "${dm.widthPixels}x${dm.heightPixels}"
    }
}
