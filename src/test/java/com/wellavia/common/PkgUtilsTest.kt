/*
 * Checks PkgUtils against Robolectric's package manager: detecting apps, opening a market or
 * falling back to a web url, opening apps by uri or by class, and the flags on a browser launch.
 * install registers a launcher activity so that a package counts as present, and next takes the
 * latest activity start. The single test runs in order, so each step sees the packages installed
 * by earlier steps.
 */
package com.wellavia.common

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.wellavia.common.utils.PkgUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PkgUtilsTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun install(pkg: String) = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).setPackage(pkg),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })

    private fun next() = shadowOf(app).nextStartedActivity

    @Test
    fun installedAppsAndMarketsOpen() {
        assertFalse(PkgUtils.isAppInstalled(app, "com.huawei.appmarket"))
        // When no market is installed, the given web url opens instead, and a null url starts
        // nothing.
        PkgUtils.openMarket(app, "com.wellavia.wnl", "https://calendar.example/app")
        assertEquals("https://calendar.example/app", next().dataString)
        PkgUtils.openMarket(app, "com.wellavia.wnl", null)
        assertNull(next())

        install("com.huawei.appmarket")
        install("com.tencent.android.qqdownloader")
        assertTrue(PkgUtils.isAppInstalled(app, "com.huawei.appmarket"))
        // With both markets installed, the start carries a market: uri with the app id and targets
        // the second package registered.
        PkgUtils.openMarket(app, "com.wellavia.wnl", "https://calendar.example/app")
        val market = next()
        assertEquals("market://details?id=com.wellavia.wnl", market.dataString)
        assertEquals("com.tencent.android.qqdownloader", market.`package`)

        // A blank uri falls through to the class name, a real uri wins over the class, and neither
        // one gives the open-failed toast.
        PkgUtils.openApp(app, "com.tencent.mm", " ", "com.tencent.mm.ui.LauncherUI")
        assertEquals("com.tencent.mm.ui.LauncherUI", next().component!!.className)
        PkgUtils.openApp(app, "com.tencent.mm", "weixin://", "x")
        assertEquals("weixin://", next().dataString)
        PkgUtils.openApp(app, "com.tencent.mm", null, "")
        assertEquals("打开失败", ShadowToast.getTextOfLatestToast())
        // From here, a start that resolves to no activity fails, so the absent package leaves
        // next() null.
        shadowOf(app).checkActivities(true)
        PkgUtils.openApp(app, "com.absent", null, "com.absent.Main")
        assertNull(next())
        PkgUtils.openBrowser(app, "https://calendar.example/")
        assertTrue(next().flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }
}
