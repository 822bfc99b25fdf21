/*
 * Applies a remote config string and then starts loading the page. Each key ("i" for the index
 * URL, "sbu" for Net's domain, "weAppId" for Constants.APP_ID) replaces the current value only
 * when it is non-empty. checkVersion receives the whole parsed object.
 */
package com.wellavia.wnl

import android.text.TextUtils
import com.wellavia.wnl.net.Net
import com.wellavia.wnl.utils.Constants
import org.json.JSONObject

internal class InitDataConfCallback(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(confStr: String) {
        // An empty or unparseable config skips all overrides but still falls through to load the
        // current activity.url.
        if (!TextUtils.isEmpty(confStr)) {
            try {
                val config = JSONObject(confStr)
                val indexUrl = config.optString("i", "")
                if (!TextUtils.isEmpty(indexUrl)) {
                    activity.url = indexUrl
                }
                val sbuHostUrl = config.optString("sbu", "")
                if (!TextUtils.isEmpty(sbuHostUrl)) {
                    Net.updateDomain(sbuHostUrl)
                }
                val wechatAppId = config.optString("weAppId", "")
                if (!TextUtils.isEmpty(wechatAppId)) {
                    Constants.APP_ID = wechatAppId
                }
                activity.checkVersion(config)
            } catch (e: java.lang.Exception) {
                // A parse error is only printed; loading continues below.
                e.printStackTrace()
            }
        }

        activity.startLoadTimerToShowNetTip()
        // Inserts a timestamp before "/#/" so each load uses a different URL, e.g. ".../#/home"
        // becomes ".../?t=1700000000000/#/home"; a URL without "/#/" stays unchanged.
        val finalUrl = activity.url.replace("/#/", "/?t=" + System.currentTimeMillis() + "/#/")
        activity.loadUrl(finalUrl, true)
    }
}
