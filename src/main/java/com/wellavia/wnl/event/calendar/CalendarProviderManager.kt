/*
 * Reads and writes events through the system calendar provider and keeps the app's own events in
 * one local calendar named after the package. addCalendarEvent gets or creates that calendar
 * through obtainCalendarAccountID and then inserts into it. queryAccountEvent lists one calendar's
 * events, deleteCalendarEvent removes an event by id, and isEventAlreadyExist searches every
 * calendar. startCalendarForIntentToInsert writes nothing itself. Only addCalendarEvent checks a
 * permission first.
 */
package com.wellavia.wnl.event.calendar

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import androidx.core.content.ContextCompat
import com.wellavia.wnl.R
import java.util.TimeZone

/**
 * Events of the app's own local calendar account, through CalendarContract.
 */
object CalendarProviderManager {

    /**
     * -2 without the calendar permission, -1 when the insert fails, 0 on success.
     */
    fun addCalendarEvent(context: Context, event: CalendarEvent): Int {
        // Only WRITE_CALENDAR is checked. The separate -2 lets a caller tell a missing grant apart
        // from a failed write.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) return -2
        val accountId = obtainCalendarAccountID(context)
        // A calendar that can't be found or created ends here as -1, the same value as a failed
        // insert.
        if (accountId < 0) return -1
        val values = ContentValues().apply {
            put(Events.CALENDAR_ID, accountId)
            put(Events.TITLE, event.title)
            put(Events.DESCRIPTION, event.description)
            put(Events.EVENT_LOCATION, event.eventLocation)
            put(Events.DTSTART, event.start)
            put(Events.DTEND, event.end)
            put(Events.ALL_DAY, event.allDay)
            // The provider requires an event timezone, and this uses the device default at the
            // time of insertion.
            put(Events.EVENT_TIMEZONE, TimeZone.getDefault().id)
        }
        // insert returns the new event's uri, or null when no row was stored.
        return if (context.contentResolver.insert(Events.CONTENT_URI, values) == null) -1 else 0
    }

    fun startCalendarForIntentToInsert(context: Context, start: Long, end: Long, title: String?, description: String?,
                                       location: String?, isAllDay: Boolean) {
        // ACTION_INSERT only opens a calendar editor with these fields filled in, and the event
        // exists only if the user saves it there.
        context.startActivity(Intent(Intent.ACTION_INSERT, Events.CONTENT_URI)
            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, start)
            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
            .putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, isAllDay)
            .putExtra(Events.TITLE, title)
            .putExtra(Events.DESCRIPTION, description)
            .putExtra(Events.EVENT_LOCATION, location))
    }

    /**
     * The id of the app's calendar account, created when missing; -1 when it can't be had.
     */
    fun obtainCalendarAccountID(context: Context): Long {
        // Looks for a local calendar whose account name is the package name. If several match, the
        // first row's id is used.
        context.contentResolver.query(Calendars.CONTENT_URI, arrayOf(Calendars._ID),
            "${Calendars.ACCOUNT_NAME} = ? AND ${Calendars.ACCOUNT_TYPE} = ?",
            arrayOf(context.packageName, CalendarContract.ACCOUNT_TYPE_LOCAL), null)?.use {
            if (it.moveToFirst()) return it.getLong(0)
        }
        // Reached when nothing matched or the query returned no cursor. It describes an
        // owner-level, visible, syncing local calendar.
        val values = ContentValues().apply {
            put(Calendars.NAME, context.packageName)
            put(Calendars.ACCOUNT_NAME, context.packageName)
            put(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(Calendars.CALENDAR_DISPLAY_NAME, context.getString(R.string.app_name))
            put(Calendars.OWNER_ACCOUNT, context.packageName)
            put(Calendars.CALENDAR_ACCESS_LEVEL, Calendars.CAL_ACCESS_OWNER)
            put(Calendars.VISIBLE, 1)
            put(Calendars.SYNC_EVENTS, 1)
            put(Calendars.CALENDAR_TIME_ZONE, TimeZone.getDefault().id)
        }
        // Creating a calendar is a sync-adapter operation, so the uri carries
        // CALLER_IS_SYNCADAPTER along with the account it acts for.
        val uri = Calendars.CONTENT_URI.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(Calendars.ACCOUNT_NAME, context.packageName)
            .appendQueryParameter(Calendars.ACCOUNT_TYPE, CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()
        // parseId takes the id from the returned uri's last segment, and a null uri gives -1.
        return context.contentResolver.insert(uri, values)?.let { ContentUris.parseId(it) } ?: -1
    }

    /**
     * Gives null when there is no cursor and an empty list when the calendar has no events.
     * Columns are read by their position in the projection.
     */
    fun queryAccountEvent(context: Context, accountId: Long): List<CalendarEvent>? =
        context.contentResolver.query(Events.CONTENT_URI,
            arrayOf(Events._ID, Events.TITLE, Events.DESCRIPTION, Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND, Events.ALL_DAY),
            "${Events.CALENDAR_ID} = ?", arrayOf(accountId.toString()), null)?.use {
            val list = ArrayList<CalendarEvent>()
            while (it.moveToNext()) {
                list.add(CalendarEvent(it.getLong(0), it.getString(1), it.getString(2), it.getString(3),
                    it.getLong(4), it.getLong(5), it.getInt(6)))
            }
            list
        }

    /**
     * The number of rows deleted.
     */
    fun deleteCalendarEvent(context: Context, id: Long): Int =
        context.contentResolver.delete(ContentUris.withAppendedId(Events.CONTENT_URI, id), null, null)

    /**
     * Searches all calendars, not only the app's, for an exact match on start, end and title. A
     * missing cursor reads as false.
     */
    fun isEventAlreadyExist(context: Context, start: Long, end: Long, title: String?): Boolean =
        context.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._ID),
            "${Events.DTSTART} = ? AND ${Events.DTEND} = ? AND ${Events.TITLE} = ?",
            arrayOf(start.toString(), end.toString(), title), null)?.use { it.count > 0 } ?: false
}
