/*
 * Base class for tests that drive MainActivity. Each test gets its own StandInServer, started
 * before the test and stopped after it. FileProvider's static path cache is emptied so that paths
 * resolve against the current test's folders. launch stores the consent flag, then has Screen
 * build the activity against the server and wait for its threads. started() drains Robolectric's
 * queue of started intents, so every call consumes what it returns, including the call made inside
 * answerPermissions.
 */
package com.wellavia.wnl

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import androidx.core.content.FileProvider
import com.wellavia.standin.StandInServer
import com.wellavia.wnl.utils.PreferenceHelper
import com.wellavia.wnl.utils.PreferenceHelper.agreePolicy
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs the app against the stand-in server, with consent given unless a test says otherwise.
 */
@RunWith(RobolectricTestRunner::class)
abstract class PageTest {
    lateinit var server: StandInServer
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** What the page was last sent: its url, or the javascript a callback ran. */
    val page: String? get() = shadowOf(activity.mWebView.view as WebView).lastLoadedUrl

    @Before
    fun startServer() {
        server = StandInServer.start()
        // FileProvider keeps the paths of the first test's data folder in a static cache
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun stopServer() = server.stop()

    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN), agreed: Boolean = true): MainActivity {
        // Stored before Screen.launch so the activity already sees the chosen consent state when
        // it is created.
        PreferenceHelper.instance().agreePolicy = agreed
        controller = Screen.launch(server, intent)
        Screen.settle()
        return activity
    }

    /** Answers the app's last permission request as the system's dialog would, granting or denying all. */
    fun answerPermissions(grant: Boolean) {
        // The permission request arrives as a started intent; the last one is taken, and every
        // intent queued before it is consumed too.
        val request = started().last { it.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        // For a grant, the app is also given the permissions, so later permission checks agree
        // with the reported result.
        if (grant) shadowOf(app).grantPermissions(*names)
        val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // The result carries the names and one result per name, all equal, in the form the system
        // dialog returns them.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size) { result }))
        Screen.settle(300)
    }

    /** The activities started since the last call, in order. */
    fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()
}
