/*
 * A dialog callback that ignores the dialog it receives and does nothing.
 */
package com.wellavia.wnl

import android.content.DialogInterface

internal object GpsNeverAskAgainCancelListener : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
    }
}
