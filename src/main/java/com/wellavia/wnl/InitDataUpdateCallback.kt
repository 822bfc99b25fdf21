/*
 * Parses update info JSON and, when it holds a non-empty url, shows the UpdateTip dialog with that
 * url, md5, size, v, desc and force flag.
 */
package com.wellavia.wnl

import android.text.TextUtils
import com.wellavia.wnl.utils.UpdateTip
import org.json.JSONObject

internal class InitDataUpdateCallback(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(updateTipJsonStr: String) {
        if (!updateTipJsonStr.isNullOrEmpty()) {
            try {
                val config = JSONObject(updateTipJsonStr)
                val url = config.optString("url", "")
                val md5 = config.optString("md5", "")
                // desc defaults to null when absent, while size, v and isForce default to 0.
                val desc = config.optString("desc", null)
                val size = config.optInt("size", 0)
                val v = config.optInt("v", 0)
                val isForce = config.optInt("isForce", 0)
                if (!TextUtils.isEmpty(url)) {
                    // The dialog is shown through runOnUiThread, so it opens on the UI thread
                    // whichever thread invokes this callback.
                    activity.runOnUiThread {
                        // Any nonzero isForce marks the update as forced.
                        UpdateTip(url, md5, size, v, desc, isForce != 0).show(activity.supportFragmentManager, "updatetip")
                    }
                }
            } catch (e: Exception) {
                // Malformed JSON is only printed, and no dialog appears.
                e.printStackTrace()
            }
        }
    }
}
