/*
 * Receives EventManager notifications for each id that listEvents returns.
 */
package com.wellavia.wnl.event

interface Observer {
    fun listEvents() : IntArray?
    fun onEvent(event: Int, vararg args: Any?)
}
