/*
 * Tells whether the device's active network is connected.
 */
package com.wellavia.wnl.utils

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {
    @JvmStatic
    fun checkedNetWork(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // When there is no active network the value is null, which reads as false.
        return cm.activeNetworkInfo?.isConnected == true
    }
}
