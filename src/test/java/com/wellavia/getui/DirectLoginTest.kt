/*
 * Drives DirectLoginActivity from SDK setup through its screen to its result, against a
 * StandInServer that answers login and bind. Each test points Net.baseUrl at a fresh server.
 * openLogin initialises the SDK, waits for preLogin, launches the screen from a host and builds it
 * from the started intent. login then taps through the privacy tip. The tests check the result
 * intent, the error toasts, and that failures finish the screen.
 */
package com.wellavia.getui

import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.wellavia.standin.StandInServer
import com.wellavia.wnl.Screen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DirectLoginTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer.start()
        // Net reads baseUrl each time it builds a client, so the screen's later requests reach
        // this server.
        Net.baseUrl = server.url("api/")
    }

    @After
    fun stopServer() = server.stop()

    private fun openLogin(isLogin: Boolean, appid: String = "gt-standin-app"): DirectLoginActivity {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        var ready = false
        // preLogin runs only after a successful init. Its callback must already have run, since
        // ready is asserted right after.
        DirectLoginActivity.initGySdk(host) { ok, _ -> if (ok) DirectLoginActivity.preLogin(5000) { got, _ -> ready = got } }
        assertTrue(ready)
        // The launcher gives start a way to launch, and the result is read back through the
        // shadow.
        val launcher = host.activityResultRegistry.register("login", ActivityResultContracts.StartActivityForResult()) {}
        DirectLoginActivity.start(launcher, host, android.R.drawable.sym_def_app_icon, "万年历", "一键登录", "wnl", appid, isLogin, "from=test")
        // The intent that start sent is built into a real activity, so its extras set up the
        // screen.
        return Robolectric.buildActivity(DirectLoginActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun login(screen: DirectLoginActivity) {
        Screen.tap(screen, "一键登录")
        Screen.tap(screen, "同意并登录")
        // Lets the request answer and the main-thread work finish before the caller checks.
        Screen.settle(1000)
    }

    @Test
    fun loginAfterThePrivacyTipReturnsPhoneTokenAndExtras() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Before any line-1 number is set, preLogin reports failure and a failure toast shows once
        // the main looper runs.
        DirectLoginActivity.initGySdk(host, null)
        DirectLoginActivity.preLogin(5000) { ok, _ -> assertTrue(!ok) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("预登录失败"))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("13812345678")

        val screen = openLogin(isLogin = true)
        val texts = Screen.texts(screen)
        // The number shows masked with four asterisks, keeping its first three and last four
        // digits.
        assertTrue(texts.containsAll(listOf("万年历", "一键登录", "138****5678", "登录即认可《认证服务条款》并使用本机号码登录")))
        Screen.tap(screen, "《认证服务条款》")
        // Tapping the terms link starts a view of the terms page.
        assertEquals("https://gysdk.example/terms.html", shadowOf(screen).nextStartedActivity.dataString)
        login(screen)
        // 8081 is the result code on success, carrying the phone, a non-empty token and the extras
        // passed to start.
        assertEquals(8081, shadowOf(screen).resultCode)
        val result = shadowOf(screen).resultIntent
        assertEquals("13812345678", result.getStringExtra(DirectLoginActivity.KEY_PHONE))
        assertTrue(result.getStringExtra(DirectLoginActivity.KEY_TOKEN)!!.isNotEmpty())
        assertEquals("from=test", result.getStringExtra(DirectLoginActivity.KEY_EXTRA))
    }

    @Test
    fun bindErrorsAndOtherLogin() {
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number("13812345678")
        val bind = openLogin(isLogin = false)
        login(bind)
        assertEquals(8081, shadowOf(bind).resultCode)
        assertEquals("13812345678", shadowOf(bind).resultIntent.getStringExtra(DirectLoginActivity.KEY_PHONE))

        // An appid the server doesn't know gets code 40001, which shows in the toast and finishes
        // the screen.
        val refused = openLogin(isLogin = true, appid = "unknown")
        login(refused)
        assertEquals("登录失败，请稍后重试[40001]", ShadowToast.getTextOfLatestToast())
        assertTrue(refused.isFinishing)

        // With a root that has no bind endpoint, the toast shows code -9.
        Net.baseUrl = server.url("missing/")
        val empty = openLogin(isLogin = false)
        login(empty)
        assertEquals("绑定失败，请稍后重试[-9]", ShadowToast.getTextOfLatestToast())

        // With the server stopped, the connection error's message goes into the toast and the
        // screen closes.
        server.stop()
        val failed = openLogin(isLogin = true)
        login(failed)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败，请稍后重试[Failed to connect"))
        assertTrue(failed.isFinishing)

        val other = openLogin(isLogin = true)
        // The other-login link simply finishes the screen.
        Screen.tap(other, "其他方式登录")
        assertTrue(other.isFinishing)
    }
}
