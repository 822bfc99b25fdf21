/*
 * Checks MainActivity end to end against StandInServer: the consent panel, the remote config, the
 * tip panel for network and load failures, links and pushes, the back key, the update dialog, and
 * APK downloads. network sets the connectivity state that the shadow ConnectivityManager reports,
 * and shown tests a view's visibility. page is read as the latest url loaded. Several tests launch
 * again partway through to check what a new activity keeps, such as stored agreement, or loses,
 * such as a failed config.
 */
package com.wellavia.wnl

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import com.wellavia.wnl.net.Net
import com.wellavia.wnl.utils.Constants
import com.wellavia.wnl.utils.JsInterface
import com.wellavia.wnl.utils.PreferenceHelper
import com.wellavia.wnl.utils.PreferenceHelper.agreePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.net.URLEncoder
import java.time.Duration

class MainPageTest : PageTest() {
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun network(connected: Boolean) {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the last State argument changes, and isConnected follows it.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, if (connected) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED))
    }

    @Test
    fun consentPanelLinksCancelAndAgree() {
        launch(agreed = false)
        val texts = Screen.texts(activity)
        // The panel shows the app name, the version as V1.1.6 for versionCode 116, and the agree
        // and disagree buttons.
        assertTrue(texts.containsAll(listOf("万年历", "V1.1.6", "同意", "不同意")))
        assertTrue(texts.any { it.contains("《服务条款》") && it.contains("日历的权限") })
        Screen.tap(activity, "《隐私协议》")
        // The privacy link opens a page whose name carries the version code 116.
        assertEquals("https://calendar.example/privacy/wnl_privacy_116.html", started().last().dataString)
        // Disagreeing finishes the activity.
        Screen.tap(activity, "不同意")
        assertTrue(activity.isFinishing)

        launch(agreed = false)
        // Agreeing stores agreePolicy and loads the page with a ?t= parameter.
        Screen.tap(activity, "同意")
        Screen.settle()
        assertTrue(PreferenceHelper.instance().agreePolicy)
        assertTrue(page!!.startsWith(server.base + "?t="))

        // Once agreement is stored, a new launch skips the panel.
        controller = Screen.launch(server)
        assertFalse(Screen.texts(activity).contains("同意"))

        // A UserAgreeView built on its own must still show the privacy link text.
        val panel = com.wellavia.common.policy.UserAgreeView(activity)
        panel.setPolicyUrl("https://calendar.example/a", "https://calendar.example/b") {}
        assertTrue(panel.findViewById<android.widget.TextView>(com.wellavia.common.R.id.tv_content).text.contains("《隐私协议》"))
    }

    @Test
    fun configIsAppliedAndThePageLoadsWithTheBridge() {
        launch()
        // The config served at launch sets activity.url to the server root plus #/ and fills
        // Constants.APP_ID.
        assertEquals(server.base + "#/", activity.url)
        assertEquals("wxstandin0000001", Constants.APP_ID)
        // The ?t= parameter and its digits go before the #/ fragment.
        assertTrue(page!!.matches(Regex(Regex.escape(server.base) + "\\?t=\\d+/#/")))
        val bridge = shadowOf(activity.mWebView.view as WebView).getJavascriptInterface("gmaphost") as JsInterface
        // the API domain came from the config: the update answer of the stand-in opened the dialog
        assertTrue(Screen.texts(activity).contains("1.1.7：修正了若干问题"))
        // A direct fetchVersion through Net.apiService also succeeds against this server.
        assertTrue(Net.apiService.fetchVersion(com.wellavia.wnl.net.AppVersionRequest(116, "com.wellavia.wnl")).execute().isSuccessful)
        assertTrue(shown(R.id.splash))
        // onLoaded from the page hides the splash, and the tip panel stays hidden.
        bridge.onLoaded()
        Screen.settle(100)
        assertFalse(shown(R.id.splash))
        assertFalse(shown(R.id.opts))
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, (activity.mWebView.view as WebView).settings.mixedContentMode)

        // a config that can't be had leaves the built-in url, and the page still loads
        controller = Screen.launch(server, config = "none.json")
        Screen.settle()
        assertTrue(page!!.startsWith("https://calendar.example/?t="))
    }

    @Test
    fun tipPanelForNoNetworkLoadErrorAndTimeoutWithItsButtons() {
        // With no connection at launch the tip panel shows, and refreshing after reconnecting
        // hides it.
        network(false)
        launch()
        assertTrue(shown(R.id.opts))
        network(true)
        Screen.tap(activity, "刷新")
        Screen.settle()
        assertFalse(shown(R.id.opts))
        // A load error for the real url brings the tip panel back.
        activity.mWebView.webViewClient.onReceivedError(activity.mWebView, -2, "failed", activity.realLoadUrl)
        assertTrue(shown(R.id.opts))

        // Contact support copies a service id to the clipboard and shows a dialog saying so.
        Screen.tap(activity, "联系客服")
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("service_demo", clipboard.primaryClip!!.getItemAt(0).text)
        assertTrue(Screen.texts(activity).contains("已复制客服微信，请打开微信添加联系人！"))

        launch()
        assertFalse(shown(R.id.opts))
        // Without onLoaded, the timeout shows the tip panel within 15.5 seconds.
        Screen.settle(15500)
        assertTrue(shown(R.id.opts))
    }

    @Test
    fun linksAndPushesBecomeThePagesParameters() {
        // A view link's query becomes the fragment, so ?d=value ends the url as /#/d=value.
        launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://calendar.example/open?d=2026-12-15")))
        assertTrue(page!!.endsWith("/#/d=2026-12-15"))

        val push = "https://calendar.example/#/news?id=3"
        // A push carries a url-encoded url, and one on the app's host loads decoded.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_TYPE, MainActivity.EXTRA_DATA_PUSH)
            .putExtra(MainActivity.EXTRA_DATA, URLEncoder.encode(push, "UTF-8")))
        Screen.settle(100)
        assertEquals(push, page)
        // Back after the push reloads the app root with ?t=.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        Screen.settle(100)
        assertTrue(page!!.startsWith("https://calendar.example/#/?t="))

        // A push url on another host isn't loaded, and the app url loads instead.
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_TYPE, MainActivity.EXTRA_DATA_PUSH)
            .putExtra(MainActivity.EXTRA_DATA, URLEncoder.encode("https://elsewhere.example/#/x", "UTF-8")))
        Screen.settle(100)
        assertTrue(page!!.startsWith(activity.url + "?t="))
    }

    @Test
    fun backKeyGoesBackInTheWebThenAsksThenGoesHome() {
        launch()
        val web = shadowOf(activity.mWebView.view as WebView)
        val back = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        // While the web view can go back, back goes back there and the key is consumed.
        web.setCanGoBack(true)
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals(1, web.goBackInvocations)
        web.setCanGoBack(false)
        // At the first page, one back returns false with a press-again toast, and a second sends
        // the user home.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back))
        assertTrue(started().last().hasCategory(Intent.CATEGORY_HOME))
    }

    @Test
    fun updateDialogCancelsAndUpgradesToTheInstaller() {
        launch()
        // The update offered at launch closes with the later button.
        Screen.tap(activity, "以后再说")
        assertFalse(Screen.texts(activity).contains("立即升级"))

        val bridge = JsInterface(activity)
        // An empty answer shows the check-failed toast.
        bridge.checkVersion("")
        Screen.settle(100)
        assertEquals("版本检查失败", ShadowToast.getTextOfLatestToast())
        // v equal to the installed 116 offers nothing.
        bridge.checkVersion("{\"v\":116,\"d\":\"${server.url("files/wnl-117.apk")}\"}")
        Screen.settle(100)
        assertFalse(Screen.texts(activity).contains("立即升级"))
        // force 1 with size 1 puts the size in M into the text. Later then counts down, and 10 s
        // on the dialog is gone.
        bridge.checkVersion("{\"v\":117,\"d\":\"${server.url("files/wnl-117.apk")}\",\"size\":1,\"force\":1}")
        Screen.settle(100)
        assertTrue(Screen.texts(activity).contains("发现新版本，纠正了一些错误，软件包大小1 M，强烈建议进行升级！"))
        Screen.tap(activity, "以后再说")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(Screen.texts(activity).any { it.endsWith("秒后关闭") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(Screen.texts(activity).contains("立即升级"))

        // With md5 "0" the download ends in the retry button and the download-failed toast.
        bridge.checkVersion("{\"v\":117,\"d\":\"${server.url("files/wnl-117.apk")}\",\"md5\":\"0\"}")
        Screen.settle(100)
        Screen.tap(activity, "立即升级")
        Screen.settle(12000)
        assertTrue(Screen.texts(activity).contains("重试更新"))
        assertEquals("下载失败，请重试！", ShadowToast.getTextOfLatestToast())

        // the screen is rebuilt while a forced dialog counts down: the start asks again instead
        bridge.checkVersion("{\"v\":117,\"d\":\"${server.url("files/wnl-117.apk")}\",\"force\":1}")
        Screen.settle(100)
        Screen.tap(activity, "以后再说")
        network(false)
        // Offline when the rebuilt screen asks again, no update dialog is up 10 s later.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertFalse(Screen.texts(activity).contains("立即升级"))
    }

    @Test
    fun upgradeDownloadsWithProgressAndStartsTheInstaller() {
        launch()
        Screen.tap(activity, "立即升级")
        // The download carries on after the activity is destroyed and still starts the installer.
        controller.pause().stop().destroy()
        Screen.settle(4000)
        val installer = started().last()
        // The apk is saved in the cache dir as V plus the version and handed out as a content uri
        // under the package's provider authority.
        assertEquals("content://com.wellavia.wnl.provider/cache/V117.apk", installer.dataString)
        assertEquals("application/vnd.android.package-archive", installer.type)
        val apk = java.io.File(app.cacheDir, "V117.apk")
        // The saved file's MD5 must equal that of the file served.
        assertEquals(com.wellavia.standin.StandInServer.md5(java.io.File("stubs/host/data/files/wnl-117.apk").readBytes()),
            com.wellavia.wnl.utils.MD5.getFileMD5(apk.path))
    }

    @Test
    fun downloadAppInstallsOnlyWhenAsked() {
        launch()
        val bridge = JsInterface(activity)
        // Flag 0 downloads quietly with a background toast, while 1 also starts the installer, so
        // only tip.apk is started.
        bridge.downloadApp(server.url("files/wnl-117.apk"), "quiet.apk", "", "0")
        Screen.settle(100)
        assertEquals("正在后台下载...", ShadowToast.getTextOfLatestToast())
        bridge.downloadApp(server.url("files/wnl-117.apk"), "tip.apk", "", "1")
        Screen.settle(4000)
        assertTrue(java.io.File(app.cacheDir, "quiet.apk").isFile)
        assertEquals(listOf("content://com.wellavia.wnl.provider/cache/tip.apk"), started().map { it.dataString })
    }
}
