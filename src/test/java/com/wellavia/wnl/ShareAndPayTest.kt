/*
 * Exercises the JS bridge's share and pay calls end to end on a launched MainActivity. Outgoing
 * intents are read back from Robolectric's started-activity queue. Share sheets carry the real
 * intent in EXTRA_INTENT, and WeChat requests are rebuilt from the extras of the intent aimed at
 * com.tencent.mm. WeChat exists only after installWeChat registers a signed package, so sharing to
 * it before that must fail with a toast. Pay orders land in the server's orders list, and the test
 * recomputes the request's signature from their fields.
 */
package com.wellavia.wnl

import android.Manifest
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.webkit.WebView
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelpay.PayReq
import com.wellavia.standin.MediaStoreStandIn
import com.wellavia.standin.StandInServer
import com.wellavia.wnl.utils.JsInterface
import com.wellavia.wnl.utils.ShareUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

class ShareAndPayTest : PageTest() {
    /**
     * A solid 40×30 PNG, base64-encoded without line breaks, used both as the page image and as
     * the thumbnail; it is built once per test instance, on first use.
     */
    private val png: String by lazy {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF1565C0.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, out)
        Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** Plays the WeChat app: a signed com.tencent.mm package with its open SDK version. */
    private fun installWeChat() {
        // The package is signed with the signature the SDK itself expects, read by reflection from
        // its private field, so the SDK's signature check accepts it.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(signature))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply {
                    // Metadata that the SDK reads from the installed package: its open SDK version
                    // and its pay entry class.
                    putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000)
                    putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.plugin.wallet_index.ui.OrderHandlerUI")
                }
            }
        })
        // keeps the SDK's share-config fetch off the network
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions =
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    /**
     * Rebuilds the request from the last intent aimed at WeChat; throws NoSuchElementException if
     * none was started.
     */
    private fun sentToWeChat(): SendMessageToWX.Req = SendMessageToWX.Req(started().last { it.component?.packageName == "com.tencent.mm" }.extras)

    @Test
    fun shareTextImageAndCaptureFromThePage() {
        val bridge = JsInterface(launch())
        // Empty input, a text share without txt and an image share with an empty img must each
        // give the same toast text.
        for (empty in listOf("", "{\"t\":2}", "{\"t\":1,\"img\":\"\"}")) {
            bridge.share(empty)
            Screen.settle(50)
            assertEquals("分享失败", ShadowToast.getTextOfLatestToast())
            // Cleared so that the next case cannot pass on the toast left by this one.
            ShadowToast.reset()
        }
        bridge.share("{\"t\":2,\"txt\":\"今日宜出行\"}")
        // The started intent holds the actual text intent in EXTRA_INTENT, as a chooser does.
        val text = started().last().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("今日宜出行", text.getStringExtra(Intent.EXTRA_TEXT))

        // Registers the media store provider so that the image share can insert into it; the uri
        // that comes back is the media images uri plus a row id.
        Robolectric.buildContentProvider(MediaStoreStandIn::class.java).create(MediaStore.AUTHORITY)
        bridge.share("{\"t\":1,\"img\":\"data:image/png;base64,$png\"}")
        // The image share first asks for storage permission and continues only after it is
        // granted.
        answerPermissions(grant = true)
        val image = started().last().getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/*", image.type)
        assertTrue(image.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java).toString().startsWith("content://media/external/images/media/"))

        // t 0 captures the page into webview_jietu.jpg in the external cache folder.
        bridge.share("{\"t\":0}")
        assertTrue(File(app.externalCacheDir, "webview_jietu.jpg").length() > 0)
    }

    @Test
    fun miniProgramImageAndWebPageReachWeChat() {
        val bridge = JsInterface(launch())
        val miniProgram = "{\"t\":3,\"path\":\"pages/day?d=1\",\"miniProgramId\":\"gh_0001\",\"webpageUrl\":\"https://calendar.example/d\"," +
                "\"title\":\"今日黄历\",\"desc\":\"宜出行\",\"thumbbase64\":\"$png\",\"type\":0}"
        // WeChat is not installed yet, so the mini program share fails with the same toast.
        bridge.share(miniProgram)
        Screen.settle(50)
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast())

        installWeChat()
        bridge.share(miniProgram)
        val req = sentToWeChat()
        val program = req.message.mediaObject as WXMiniProgramObject
        // The mini program id is sent with "@app" appended as the user name.
        assertEquals("gh_0001@app", program.userName)
        assertEquals("https://calendar.example/d", program.webpageUrl)
        assertEquals("今日黄历", req.message.title)
        assertTrue(req.message.thumbData.isNotEmpty())
        assertTrue(req.transaction.startsWith("miniProgram"))

        val capture = File(app.externalCacheDir, "day.png").apply {
            writeBytes(Base64.decode(png, Base64.NO_WRAP))
        }
        // toWechat takes a file path, but the image path it sends is a content uri from the app's
        // FileProvider, not the path itself.
        ShareUtils.toWechat(activity, capture.path, SendMessageToWX.Req.WXSceneTimeline)
        val image = sentToWeChat()
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, image.scene)
        assertTrue((image.message.mediaObject as WXImageObject).imagePath.startsWith("content://com.wellavia.wnl.provider/"))

        ShareUtils.toWechatWebPage(activity, "https://calendar.example/d", "今日黄历", "宜出行", SendMessageToWX.Req.WXSceneSession)
        // Unlike the other shares, the web page request is only found after the looper and the
        // background threads have run.
        Screen.settle(300)
        assertEquals("https://calendar.example/d", (sentToWeChat().message.mediaObject as WXWebpageObject).webpageUrl)
    }

    @Test
    fun payHandsTheOrderToWeChatThenAsksAndRefusedOrdersToast() {
        installWeChat()
        val bridge = JsInterface(launch())
        // The bridge asks the server to create an order for plan 1, and exactly one order must
        // exist afterwards.
        bridge.pay(1)
        Screen.settle(500)
        val req = PayReq().apply { fromBundle(started().last { it.component?.packageName == "com.tencent.mm" }.extras) }
        val order = server.orders.single()
        assertEquals(order.getString("prepayid"), req.prepayId)
        assertEquals("wxstandin0000001", req.appId)
        // The signature is recomputed with the six fields sorted by key, each written as key=value
        // and joined by &, with the merchant key appended, then MD5 and uppercased; it must equal
        // req.sign.
        val signed = sortedMapOf("appid" to req.appId, "noncestr" to req.nonceStr, "package" to req.packageValue,
            "partnerid" to req.partnerId, "prepayid" to req.prepayId, "timestamp" to req.timeStamp)
        assertEquals(StandInServer.md5((signed.entries.joinToString("&") + "&key=standinmchkey0123456789abcdefghi").toByteArray()).uppercase(), req.sign)

        // After the request a dialog asks whether the payment succeeded; tapping the paid answer
        // reloads the page exactly once.
        assertTrue(Screen.texts(activity).contains("检测到购买会员操作，请确认是否支付成功?"))
        Screen.tap(activity, "已支付成功")
        assertEquals(1, shadowOf(activity.mWebView.view as WebView).reloadInvocations)
        // The tap only reloads the page; the server's order is not marked as paid.
        assertFalse(order.getBoolean("paid"))

        bridge.pay(99)
        Screen.settle(500)
        // An unknown plan ends in a toast instead of a WeChat request.
        assertEquals("会员套餐不存在", ShadowToast.getTextOfLatestToast())
    }
}
