/*
 * A dialog callback that ignores the dialog and does nothing.
 */
package com.wellavia.wnl

import android.content.DialogInterface

internal object CalendarRationaleCancelListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {

    }
}
