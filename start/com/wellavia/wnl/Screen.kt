/*
 * launch uses reflection to point MainActivity's private urlString at the server's config file
 * before setup, so the activity's first load already goes to the server. Everything else reads the
 * live view tree of the window and of any dialogs showing. settle alternates idling the main
 * looper with real sleeps, so work posted back from background threads or from the server gets
 * run. texts and tap see only views that are shown, walking ViewGroups depth first.
 */
package com.wellavia.wnl

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.wellavia.standin.StandInServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Drives the app under Robolectric as a user would: launches MainActivity against the stand-in
 * server, waits for its threads, reads the screen's texts and taps them.
 */
object Screen {
    fun launch(server: StandInServer, intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
               config: String = "wnl.json"): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent)
        // Set after build but before setup(), which runs onCreate.
        MainActivity::class.java.getDeclaredField("urlString").apply { isAccessible = true }.set(controller.get(), server.url(config))
        return controller.setup()
    }

    /** Runs the main looper while the app's background threads and the server work. */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idle()
            // The sleep gives real threads time to post; the loop always runs at least once.
            Thread.sleep(20)
        } while (System.currentTimeMillis() < end)
        // A last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun roots(activity: Activity): List<View> =
        listOf(activity.window.decorView) + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { it.window!!.decorView }

    private fun visible(view: View): List<TextView> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view)
        view is ViewGroup -> (0 until view.childCount).flatMap { visible(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: Activity): List<String> = roots(activity).flatMap(::visible).map { it.text.toString() }.filter { it.isNotBlank() }

    /** Taps the visible view showing [text], or the link with that text inside one. */
    fun tap(activity: Activity, text: String) {
        val views = roots(activity).flatMap(::visible)
        // lastOrNull prefers the latest match, so a dialog's view wins over the activity's.
        views.lastOrNull { it.text.toString() == text }?.let {
            it.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            return
        }
        // Fallback: a ClickableSpan whose covered text equals the text is clicked with its
        // TextView; if nothing matches, an AssertionError is thrown.
        for (view in views) {
            val spanned = view.text as? Spanned ?: continue
            spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
                .firstOrNull { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() == text }
                ?.let { it.onClick(view); return }
        }
        throw AssertionError("nothing shows \"$text\"")
    }

    fun print(activity: MainActivity) {
        println("---- screen")
        texts(activity).forEach { println("  $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("  toast: $it") }
        shadowOf(activity.mWebView.view as android.webkit.WebView).lastLoadedUrl?.let { println("  page: $it") }
        // Drains the started queue, so intents printed here are no longer there for a later
        // started() call.
        while (true) {
            val started = shadowOf(activity.application).nextStartedActivity ?: break
            println("  started: ${started.action} ${started.data ?: started.component?.className ?: ""}")
        }
    }
}
