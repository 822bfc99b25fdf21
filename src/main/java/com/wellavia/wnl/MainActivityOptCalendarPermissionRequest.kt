/*
 * Holds one optCalendar call's four arguments in a GrantableRequest over a weakly held
 * MainActivity. Its proceed asks for both calendar permissions under REQUEST_OPTCALENDAR, its
 * cancel calls onCalendarDenied, and its grant replays optCalendar with the stored arguments. Each
 * method returns without effect once the activity has been collected.
 */
package com.wellavia.wnl

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.GrantableRequest

internal class MainActivityOptCalendarPermissionRequest(target: MainActivity, private val action: Int, private val cbIndex: Int, private val opt: String, private val calendarEventJson: String) : GrantableRequest {
    private val weakTarget: WeakReference<MainActivity> = WeakReference(target)

    override fun proceed() {
        val target: MainActivity = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_OPTCALENDAR, REQUEST_OPTCALENDAR)
    }

    override fun cancel() {
        val target: MainActivity = weakTarget.get() ?: return
        target.onCalendarDenied()
    }

    override fun grant() {
        val target: MainActivity = weakTarget.get() ?: return
        target.optCalendar(action, cbIndex, opt, calendarEventJson)
    }
}
