/*
 * Launches other apps through intents. It checks whether a package is installed, opens an app by
 * URL or by explicit component, opens a URL in a browser, and opens a store detail page. For the
 * store page it prefers an installed store from a fixed list and falls back to a web URL. Each
 * launch adds FLAG_ACTIVITY_NEW_TASK so the passed context need not be an Activity.
 */
package com.wellavia.common.utils

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

object PkgUtils {


    /**
     * 判断某个 App 是否已安装
     * @param context 上下文
     * @param packageName 目标 App 的包名（如 "com.tencent.mm"）
     * @return true：已安装；false：未安装
     */
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        // With no category set, any activity in the package that declares the MAIN action matches.
        // An installed package with no such activity is reported as not installed.
        val intent = Intent(Intent.ACTION_MAIN)
        intent.setPackage(packageName)

        val pm = context.packageManager
        val resolveInfoList = pm.queryIntentActivities(intent, 0)
        return resolveInfoList.isNotEmpty()
    }

    /**
     * A non-blank url takes precedence. Without one, both pkg and actPath must be non-blank,
     * otherwise, or when nothing can open the intent, a toast is shown.
     */
    fun openApp(context: Context, pkg: String?, url: String?, actPath: String?) {
        val inner_intent =
            if (url?.trim().isNullOrEmpty()) {
                if (pkg?.trim().isNullOrEmpty() || actPath?.trim().isNullOrEmpty()) {
                    null
                } else {
                    val intent = Intent(Intent.ACTION_MAIN)
                    intent.setPackage(pkg)
                    // actPath is used as the activity class name inside pkg.
                    intent.setComponent(ComponentName(pkg!!, actPath!!))
                    intent
                }
            } else {
                val uri = Uri.parse(url)
                val intent = Intent(Intent.ACTION_VIEW, uri)
                intent
            }
        if (inner_intent != null) {
            inner_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(inner_intent)
                // Returning here skips the failure toast. Only ActivityNotFoundException is
                // caught; any other exception propagates.
                return
            } catch (e: ActivityNotFoundException) {
            }
        }
        Toast.makeText(context, "打开失败", Toast.LENGTH_LONG).show()
    }

    fun openBrowser(context: Context, url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    fun openMarket(context: Context, pkg: String, defaultUrl: String?) {
        val markets = listOf(
            "com.huawei.appmarket",
            "com.oppo.market",
            "com.heytap.market",
            "com.bbk.appstore",
            "com.xiaomi.market",
            "com.tencent.android.qqdownloader"
        )

        var installedMarket: String? = null

        // The loop has no break, so when several listed stores are installed, the last one in list
        // order is used.
        for (market in markets) {
            if (isAppInstalled(context, market)) {
                installedMarket = market
            }
        }

        if (installedMarket != null) {
            // defaultUrl is tried when no listed market is installed or the market fails to start.
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.setData(Uri.parse("market://details?id=$pkg"))
                intent.setPackage(installedMarket)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Any exception from this launch falls through to the defaultUrl branch below.
                context.getApplicationContext().startActivity(intent)
                return
            } catch (e: Exception) {
            }
        }
        // When defaultUrl is null and no store launched, the method returns without any feedback.
        if (defaultUrl != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(defaultUrl)).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
