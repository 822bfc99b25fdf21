/*
 * A dialog callback that does nothing and leaves the dialog untouched.
 */
package com.wellavia.wnl

import android.content.DialogInterface

internal object GpsRationaleCancelListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {

    }
}
