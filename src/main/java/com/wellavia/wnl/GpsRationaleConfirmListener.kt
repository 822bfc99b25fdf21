/*
 * A dialog callback that asks again for fine location under REQUEST_INITLOCATIONOPTION through
 * proceedInitLocationOptionPermissionRequest.
 */
package com.wellavia.wnl

import android.content.DialogInterface

internal class GpsRationaleConfirmListener(private val activity: MainActivity) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        activity.proceedInitLocationOptionPermissionRequest()
    }
}
