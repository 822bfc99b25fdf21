/*
 * A dialog callback that passes the activity's mCtx to SystemUtil.goToPermissionSetting and
 * ignores the dialog it receives.
 */
package com.wellavia.wnl

import android.content.DialogInterface

import com.wellavia.wnl.utils.SystemUtil

internal class GpsNeverAskAgainSettingsListener(private val activity: MainActivity) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        SystemUtil.goToPermissionSetting(activity.mCtx)
    }
}
