package com.wellavia.wnl.event.calendar

/**
 * start and end are in milliseconds; allDay is 1 for an all-day event.
 */
data class CalendarEvent(
    var id: Long = 0,
    var title: String? = null,
    var description: String? = null,
    var eventLocation: String? = null,
    var start: Long = 0,
    var end: Long = 0,
    var allDay: Int = 0
)
