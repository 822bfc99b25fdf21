// Stand-in for the phone's calendar provider (CalendarContract's authority), a host that Robolectric
// lacks: the calendars and events tables in an SQLite database, with the queries, inserts and
// deletes that the app makes, by table uri or by row uri.
package com.wellavia.standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class CalendarStandIn : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, account_name TEXT, account_type TEXT, " +
                "calendar_displayName TEXT, ownerAccount TEXT, calendar_access_level INTEGER, visible INTEGER, " +
                "sync_events INTEGER, calendar_timezone TEXT)")
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT, " +
                "eventLocation TEXT, dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventTimezone TEXT)")
        return true
    }

    /**
     * Any first path segment is taken as a table name, and only calendars and events exist,
     * whereas the system calendar provider also serves tables such as reminders and attendees.
     */
    private fun table(uri: Uri) = uri.pathSegments[0]

    /** A row uri selects its row; a table uri takes the caller's selection. */
    private fun <T> select(uri: Uri, selection: String?, args: Array<String>?, run: (String?, Array<String>?) -> T) =
        if (uri.pathSegments.size > 1) run("_id = ?", arrayOf(ContentUris.parseId(uri).toString())) else run(selection, args)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        select(uri, selection, args) { s, a -> db.query(table(uri), projection, s, a, null, null, sortOrder) }

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = db.insert(table(uri), null, values)
        return if (id < 0) null else ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int =
        select(uri, selection, args) { s, a -> db.delete(table(uri), s, a) }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        select(uri, selection, args) { s, a -> db.update(table(uri), values, s, a) }

    override fun getType(uri: Uri): String? = null
}
