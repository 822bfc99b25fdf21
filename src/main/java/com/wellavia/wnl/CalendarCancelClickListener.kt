/*
 * Cancel handler for the calendar dialog; it ignores the dialog and returns without acting.
 */
package com.wellavia.wnl

import android.content.DialogInterface

internal object CalendarCancelClickListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        return
    }
}
