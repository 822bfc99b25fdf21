package com.wellavia.wnl

import android.content.DialogInterface

/**
 * Confirming asks for the calendar permissions again; a grant replays the call that
 * optCalendarWithPermissionCheck stored.
 */
internal class CalendarRationaleConfirmListener(private val activity: MainActivity) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        activity.proceedOptCalendarPermissionRequest()
    }
}
