/*
 * Bridges page script in the app's web view to native device info, sharing, location, calendar,
 * payment, download and cache actions. Annotated methods are called from script off the main
 * thread, so toasts are posted with runOnUiThread. Most work is handed to MainActivity or helper
 * objects, so the bridge must be built with a MainActivity, or the casts throw. Page JSON is
 * parsed here and dispatched by its fields.
 */
package com.wellavia.wnl.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.wellavia.wnl.MainActivity
import com.wellavia.wnl.checkSdPermissionWithPermissionCheck
import com.wellavia.wnl.initLocationOptionWithPermissionCheck
import com.wellavia.wnl.optCalendarWithPermissionCheck
import com.tencent.smtt.sdk.QbSdk
import org.json.JSONObject

class JsInterface(private val mContext: Activity) {

    companion object {
        val TAG: String = JsInterface::class.java.simpleName

        /**
         * Set by share type 1 just before the permission check, which takes no arguments, so the
         * image reaches later steps only through this field; reading it before the first
         * assignment throws UninitializedPropertyAccessException.
         */
        lateinit var currShareBase64Str:String

        var state = System.currentTimeMillis().toString()

        var geyanCallbackIndex=-1
        var geyanAction=-1
    }


    /**
     * Looks up a system dimen by name in the android package; if none exists, getIdentifier yields
     * 0 and getDimensionPixelSize throws Resources.NotFoundException.
     */
    private fun getBarHeight(context: Context, name: String): Int {
        val resId =
            context.resources.getIdentifier(name, "dimen", "android")
        return context.resources.getDimensionPixelSize(resId)
    }

    /**
     * 获取statusBar高度,单位：px
     */
    internal fun getStatusBarHeight(context: Context): Int {
        return getBarHeight(context, "status_bar_height")
    }

    internal fun getNavigationBarHeight(context: Context): Int {
        // 虚拟导航栏高度，相当于navigationbar高度
        return getBarHeight(context, "navigation_bar_height")
    }

    /**
     * x5 is "1" only when the web view reports an x5 extension; bar heights are converted from
     * pixels to whole dp.
     */
    @JavascriptInterface
    fun getDeviceInfo(): String {
        val mJson = JSONObject()
        mJson.put("pkg", mContext.packageName)
        mJson.put("appver", DeviceId.getAppver(mContext))
        mJson.put("screensize", DeviceId.getWH(mContext))
        mJson.put("d_model", Build.MODEL)
        mJson.put("d_brand", Build.BRAND)

        mJson.put("x5", if ((mContext as MainActivity).mWebView.x5WebViewExtension == null) "0" else "1")

        //px换算为dp
        mJson.put(
            "statusbar_height",
            (getStatusBarHeight(mContext) / mContext.resources.displayMetrics.density).toInt()
        )
        // Dividing by density and then calling toInt truncates: 63 px at density 2.75 gives 22.9
        // and is reported as 22, while 72 px at density 3.0 gives exactly 24.
        mJson.put(
            "navbar_height",
            (getNavigationBarHeight(mContext) / mContext.resources.displayMetrics.density).toInt()
        )

        Log.i("gmap", mJson.toString())
        return mJson.toString()
    }

    /**
     * The callback index and source go to MainActivity before location setup starts through the
     * permission-checked call; the returned string carries no location data.
     */
    @JavascriptInterface
    fun location(cbIndex: Int, source: Int): String {
        (mContext as MainActivity).callbackLocationIfNeeded(cbIndex,source)
        mContext.initLocationOptionWithPermissionCheck()
        return ""
    }


    @JavascriptInterface
    fun onLoaded() {
        (mContext as MainActivity).onPageLoaded()
        Log.i("GpsUtil", "webview loaded")
    }


    /**
     * Dispatches on t. 0 captures through MainActivity, 1 stores img and calls
     * checkSdPermissionWithPermissionCheck, 2 opens the system text share chooser, and 3 forwards
     * fields to ShareUtils.shareToWxMiniProgram. A missing t defaults to -1, and like any other
     * unknown value it does nothing.
     */
    @JavascriptInterface
    fun share(jobjStr: String) {
        Log.i(TAG, "分享：" + jobjStr)
        if (TextUtils.isEmpty(jobjStr)) {
            mContext.runOnUiThread {
                Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show()
            }
            return
        }
        // Malformed JSON makes the constructor throw JSONException, which leaves the bridge call.
        val jobj = JSONObject(jobjStr)
        val t = jobj.optInt("t", -1)
        when (t) {
            0 -> {
                (mContext as MainActivity).capture()
            }
            1 -> {
                // {"t":1,"img":""}
                currShareBase64Str = jobj.optString("img", "")
                if (TextUtils.isEmpty(currShareBase64Str)) {
                    mContext.runOnUiThread {
                        Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show()
                    }
                    return
                }

                (mContext as MainActivity).checkSdPermissionWithPermissionCheck()

            }
            2 -> {
                //{"t":2,"txt":""}
                val txt: String? = jobj.optString("txt", null)
                // optString with a null fallback returns null when txt is absent; isEmpty treats
                // null and "" alike, so both lead to the failure toast.
                if (!TextUtils.isEmpty(txt)) {
                    val textIntent = Intent()
                    textIntent.action = Intent.ACTION_SEND
                    textIntent.putExtra(Intent.EXTRA_TEXT, txt)
                    textIntent.type = "text/plain"
                    mContext.startActivity(Intent.createChooser(textIntent, "分享到"))
                } else mContext.runOnUiThread {
                    Toast.makeText(mContext, "分享失败", Toast.LENGTH_LONG).show()
                }
            }
            // Missing keys fall back to "" or type 0 and are forwarded, not rejected.
            3 -> {
                val path = jobj.optString("path", "")
                val miniProgramId = jobj.optString("miniProgramId", "")
                val webpageUrl = jobj.optString("webpageUrl", "")
                val title = jobj.optString("title", "")
                val desc = jobj.optString("desc", "")
                val thumbbase64 = jobj.optString("thumbbase64", "")
                val type = jobj.optInt("type", 0)
                ShareUtils.shareToWxMiniProgram(
                    mContext,
                    path,
                    miniProgramId,
                    webpageUrl,
                    title,
                    desc,
                    thumbbase64,
                    type
                )

            }
        }
    }

    /**
     * An empty string only shows a toast; malformed JSON throws before anything is logged.
     */
    @JavascriptInterface
    fun checkVersion(jobjStr: String) {
        if (TextUtils.isEmpty(jobjStr)) {
            mContext.runOnUiThread {
                Toast.makeText(mContext, "版本检查失败", Toast.LENGTH_LONG).show()
            }
            return
        }
        val jobj = JSONObject(jobjStr)
        Log.i("JsInterface", jobjStr)
        (mContext as MainActivity).checkVersion(jobj)
    }

    @JavascriptInterface
    fun downloadApp(downloadUrl: String, fileName: String, md5: String, needTip: String) {
        // Only exactly "1" enables the tip; "true" or any other value disables it.
        Utils.toDownload(mContext, downloadUrl, fileName, md5, needTip == "1")
    }

    @JavascriptInterface
    fun pay(vipId:Int){
        Log.i(TAG,vipId.toString())
       PayUtils.pay(mContext,vipId = vipId)
    }

    @JavascriptInterface
    fun updateToken(token:String){
        with(PreferenceHelper) {
            instance().jwtToken = token
        }
    }


    @JavascriptInterface
    fun openSensorEvent() {
        (mContext as MainActivity).openSensorEvent()
        Log.i("SensorListener", "registerSensorListener")
    }

    @JavascriptInterface
    fun stopSensorEvent() {
        (mContext as MainActivity).stopSensorEvent()
        Log.i("SensorListener", "unRegisterSensorListener")
    }


    @JavascriptInterface
    fun clearCache() {
        Log.i("clearCache", "clearCache")
        // The clear runs later on the UI thread, so this catch covers only the posting step.
        try {
            mContext.runOnUiThread {
                QbSdk.clearAllWebViewCache(
                    mContext,
                    true
                )
            }
        } catch (e: Exception) {
            Log.i("clearCache", e.toString())
        }
    }


    @JavascriptInterface
    fun isSupportCalendar(): String {
        return "1"
    }


    @JavascriptInterface
    fun optCalendar(action: Int, cbIndex: Int, opt: String, eventStr: String) {

        // The arguments are saved on the activity before the permission-checked call, so they stay
        // available there after this call returns.
        val activity = mContext as MainActivity
        activity.calendarAction = action
        activity.calendarCbIndex = cbIndex
        activity.calendarOpt = opt
        activity.calendarEventStr = eventStr
        activity.optCalendarWithPermissionCheck(action, cbIndex, opt, eventStr)
    }

    @JavascriptInterface
    fun openUrlByBrowser(url: String) {
        SystemUtil.openUrl(mContext, url)
    }

    @JavascriptInterface
    fun hasPermission(permission:String):Boolean{
       return  ContextCompat.checkSelfPermission(
            mContext,
            permission
        ) == PackageManager.PERMISSION_GRANTED
    }

    @JavascriptInterface
    fun openAppInfoPage(){
       SystemUtil.goToPermissionSetting(mContext)
    }

    @JavascriptInterface
    fun  exitApp(){
        mContext.finish()
    }

    @JavascriptInterface
    fun isSupportPay():Boolean{
        return true
    }
}
