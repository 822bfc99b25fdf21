/*
 * QbSdk pre-init callback that only logs, under the tag "lsbz", when view init finishes (with the
 * isX5 flag) and when core init finishes.
 */
package com.wellavia.wnl

import android.util.Log
import com.tencent.smtt.sdk.QbSdk

class InitSdksCallback : QbSdk.PreInitCallback {
    override fun onViewInitFinished(isX5: Boolean) {
        Log.d("lsbz", " onViewInitFinished is $isX5")
    }

    override fun onCoreInitFinished() {
        Log.d("lsbz", " onCoreInitFinished")
    }
}
