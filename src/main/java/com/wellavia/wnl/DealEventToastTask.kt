/*
 * Shows a short not-supported toast on the activity and returns that Toast to the caller.
 */
package com.wellavia.wnl

import android.widget.Toast

internal class DealEventToastTask(private val activity: MainActivity) {
    suspend fun run(): Toast {
        val toast = Toast.makeText(activity, "暂不支持", Toast.LENGTH_SHORT)
        toast.show()
        return toast
    }
}
