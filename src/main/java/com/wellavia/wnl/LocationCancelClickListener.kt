/*
 * Cancel handler for the location dialog; it ignores the dialog and returns immediately.
 */
package com.wellavia.wnl

import android.content.DialogInterface

internal object LocationCancelClickListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        return
    }
}
