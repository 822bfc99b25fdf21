/*
 * Shows a toast for the result code of a calendar add, then sends that same code back to the web
 * page as a string.
 */
package com.wellavia.wnl

import android.widget.Toast

internal class DealEventAddResultTask(private val result: Int,
                             private val activity: MainActivity,
                             private val action: Int,
                             private val cbIndex: Int) {
    /**
     * Codes -2, -1 and 0 each get their own message, and any other value gets the not-supported
     * toast. DealEventTask calls this inside withContext(Dispatchers.Main), so the toast is shown
     * on the main thread.
     */
    suspend fun run() {
        when (result) {
            -2 -> {
                Toast.makeText(activity, "没有日历权限", Toast.LENGTH_SHORT).show()
            }
            -1 -> {
                Toast.makeText(activity, "日程添加失败，请重试", Toast.LENGTH_SHORT).show()
            }
            0 -> {
                Toast.makeText(activity, "日程添加成功", Toast.LENGTH_SHORT).show()
            }
            else -> Toast.makeText(activity, "暂不支持", Toast.LENGTH_SHORT).show()
        }
        // This runs after the toast for every code, so the page always gets a reply, for example
        // "-1" for a failed add.
        activity.notifyCalendarRetToWebPage(action, cbIndex, result.toString())
    }
}
