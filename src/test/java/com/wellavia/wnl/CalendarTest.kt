/*
 * Checks calendar operations the page requests through optCalendar, with CalendarStandIn
 * registered as the calendar provider, and the permission flow around them. call sends one
 * operation, waits, and returns page, where callbackFromNative(5, index, result) carries the
 * answer. The first test runs add, query, exists, delete, addWithEdit and an unknown opt in order
 * over the same store. The second walks request, replay, denial and settings.
 */
package com.wellavia.wnl

import android.Manifest
import android.content.Intent
import android.provider.CalendarContract
import android.provider.Settings
import com.wellavia.standin.CalendarStandIn
import com.wellavia.wnl.event.calendar.CalendarEvent
import com.wellavia.wnl.event.calendar.CalendarProviderManager
import com.wellavia.wnl.utils.JsInterface
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class CalendarTest : PageTest() {
    private val permissions = arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)

    @Before
    fun calendarHost() {
        // Registering under the calendar authority makes CalendarProviderManager's resolver calls
        // reach CalendarStandIn.
        Robolectric.buildContentProvider(CalendarStandIn::class.java).create(CalendarContract.AUTHORITY)
    }

    /**
     * The event JSON the page sends, with start and end in milliseconds and allDay 0.
     */
    private fun event(title: String, start: Long, end: Long, id: Long = 0) =
        """{"id":$id,"title":"$title","description":"提醒","eventLocation":"家","start":$start,"end":$end,"allDay":0}"""

    private fun call(bridge: JsInterface, cbIndex: Int, opt: String, json: String): String {
        bridge.optCalendar(5, cbIndex, opt, json)
        Screen.settle(300)
        return page!!
    }

    @Test
    fun pageAddsQueriesChecksAndDeletesEvents() {
        // Without WRITE_CALENDAR, -2 comes back before the provider is touched.
        assertEquals(-2, CalendarProviderManager.addCalendarEvent(app, CalendarEvent(title = "x")))
        shadowOf(app).grantPermissions(*permissions)
        val bridge = JsInterface(launch())
        assertEquals("1", bridge.isSupportCalendar())
        // An add answers 0 and shows the success toast.
        assertEquals("javascript:callbackFromNative(5,1,0)", call(bridge, 1, "add", event("宜嫁娶", 1000, 2000)))
        assertEquals("日程添加成功", ShadowToast.getTextOfLatestToast())
        call(bridge, 2, "add", event("忌出行", 3000, 4000))

        // A query matches start, end and title exactly, so an end one millisecond off gives an
        // empty array.
        val found = JSONArray(call(bridge, 3, "queryCalendarEvent", event("宜嫁娶", 1000, 2000)).substringAfter("(5,3,").removeSuffix(")"))
        assertEquals(1, found.length())
        assertEquals("家", found.getJSONObject(0).getString("eventLocation"))
        assertEquals("javascript:callbackFromNative(5,4,[])", call(bridge, 4, "queryCalendarEvent", event("宜嫁娶", 1000, 2001)))

        // Exists answers 1 or 0, and delete answers the deleted row count, after which the same
        // event reads 0.
        assertEquals("javascript:callbackFromNative(5,5,1)", call(bridge, 5, "isEventAlreadyExist", event("忌出行", 3000, 4000)))
        val id = found.getJSONObject(0).getLong("id")
        assertEquals("javascript:callbackFromNative(5,6,1)", call(bridge, 6, "delete", event("", 0, 0, id)))
        assertEquals("javascript:callbackFromNative(5,7,0)", call(bridge, 7, "isEventAlreadyExist", event("宜嫁娶", 1000, 2000)))

        // addWithEdit writes nothing. It starts an ACTION_INSERT carrying the title and the begin
        // time.
        call(bridge, 8, "addWithEdit", event("宜祭祀", 5000, 6000))
        val insert = started().last()
        assertEquals(Intent.ACTION_INSERT, insert.action)
        assertEquals("宜祭祀", insert.getStringExtra(CalendarContract.Events.TITLE))
        assertEquals(5000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0))

        // An unknown opt only shows a not-supported toast.
        call(bridge, 9, "move", event("宜嫁娶", 1000, 2000))
        assertEquals("暂不支持", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun permissionFlowRequestsReplaysDeniesAndSendsToSettings() {
        val bridge = JsInterface(launch())
        bridge.optCalendar(5, 1, "add", event("宜嫁娶", 1000, 2000))
        // Without the grants the call asks with request code 3, and granting replays the pending
        // add, which answers 0.
        assertEquals(3, shadowOf(activity).lastRequestedPermission.requestCode)
        answerPermissions(grant = true)
        assertEquals("javascript:callbackFromNative(5,1,0)", page)

        // Denied with a rationale due, the dialog offers a retry, and a second denial shows a
        // toast.
        shadowOf(app).denyPermissions(*permissions)
        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, true) }
        bridge.optCalendar(5, 2, "add", event("忌出行", 3000, 4000))
        Screen.settle(100)
        assertTrue(Screen.texts(activity).contains("未授予日历权限，无法使用日历功能！如需要使用，请点击‘再次申请’"))
        Screen.tap(activity, "再次申请")
        answerPermissions(grant = false)
        assertEquals("暂无日历权限权限", ShadowToast.getTextOfLatestToast())

        // Denied with no rationale, the dialog's button opens this app's details page.
        permissions.forEach { shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(it, false) }
        bridge.optCalendar(5, 3, "add", event("忌出行", 3000, 4000))
        answerPermissions(grant = false)
        Screen.tap(activity, "去开启")
        val settings = started().last()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.wellavia.wnl", settings.dataString)

        // a grant that outlived the call that asked for it
        shadowOf(app).grantPermissions(*permissions)
        // A request-code-3 result with both permissions granted must not fail even after its call
        // is over.
        activity.onRequestPermissionsResult(3, permissions, intArrayOf(0, 0))
    }
}
