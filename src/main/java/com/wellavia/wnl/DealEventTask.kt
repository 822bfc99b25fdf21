/*
 * Carries out one calendar request from the web page. The event JSON is parsed into a
 * CalendarEvent, and opt chooses which CalendarProviderManager call runs. Results go back through
 * activity.notifyCalendarRetToWebPage with the caller's action and cbIndex, so the page can match
 * each answer to its request. Only the add path hands its result to DealEventAddResultTask on the
 * main thread; query, delete and exist checks notify the page directly from the calling context.
 */
package com.wellavia.wnl

import com.google.gson.Gson
import com.wellavia.wnl.event.calendar.CalendarEvent
import com.wellavia.wnl.event.calendar.CalendarProviderManager
import com.wellavia.wnl.utils.ToastUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class DealEventTask(
    private val calendarEventJson: String,
    private val opt: String,
    private val activity: MainActivity,
    private val action: Int,
    private val cbIndex: Int
) {

    suspend fun run() {
        // Any Throwable, including a JSON parse failure, ends in a failure toast, and the page
        // gets no reply.
        try {
            val gson = Gson()
            val calendarEvent = gson.fromJson(calendarEventJson, CalendarEvent::class.java)
            when (opt) {
                "add" -> {
                    val addRet = CalendarProviderManager.addCalendarEvent(activity, calendarEvent)
                    withContext(Dispatchers.Main) {
                        DealEventAddResultTask(addRet, activity, action, cbIndex).run()
                    }
                }
                "addWithEdit" -> try {
                    // allDay is held as an int, and only the value 1 is passed on as an all-day
                    // event.
                    CalendarProviderManager.startCalendarForIntentToInsert(activity, calendarEvent.start, calendarEvent.end,
                        calendarEvent.title, calendarEvent.description, calendarEvent.eventLocation, calendarEvent.allDay == 1)
                } catch (e1: Exception) {
                    // If the insert screen cannot be launched, only a not-supported toast appears
                    // and the page gets no result.
                    withContext(Dispatchers.Main) {
                        DealEventToastTask(activity).run()
                    }
                }
                "queryCalendarEvent" -> {
                    // Finds the account ID, reads that account's events, and keeps only those
                    // whose title, start and end all equal the request's.
                    val accountID = CalendarProviderManager.obtainCalendarAccountID(activity)
                    val list = CalendarProviderManager.queryAccountEvent(activity, accountID)
                    val listRes = list?.filter { it.title == calendarEvent.title && it.start == calendarEvent.start && it.end == calendarEvent.end}
                    // A null list from the query becomes "[]", so the page always receives a JSON
                    // array; an empty match list also serializes as "[]".
                    val jsonRes = listRes?.let { gson.toJson(it) } ?: "[]"
                    activity.notifyCalendarRetToWebPage(action, cbIndex, jsonRes)
                }
                "delete" -> {
                    val deleteRet = CalendarProviderManager.deleteCalendarEvent(activity, calendarEvent.id)
                    activity.notifyCalendarRetToWebPage(action, cbIndex, deleteRet.toString())
                }
                "isEventAlreadyExist" -> {
                    val eventExist = CalendarProviderManager.isEventAlreadyExist(activity, calendarEvent.start, calendarEvent.end, calendarEvent.title)
                    // The boolean answer is sent as "1" for an existing event and "0" otherwise.
                    activity.notifyCalendarRetToWebPage(action, cbIndex, if (eventExist) "1" else "0")
                }
                else -> ToastUtil.s("暂不支持")
            }
        } catch (e: Throwable) {
            ToastUtil.s("添加失败， 请重试")
        }
    }
}
