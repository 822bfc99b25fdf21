package com.wellavia.wnl

import android.content.DialogInterface

/**
 * Confirming re-runs the full permission check with the calendar arguments stored on the activity.
 */
internal class CalendarRationaleConfirmListener(private val activity: MainActivity) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        activity.optCalendarWithPermissionCheck(activity.calendarAction, activity.calendarCbIndex, activity.calendarOpt, activity.calendarEventStr)
    }
}
