/*
 * Dialog callback that calls SystemUtil.goToPermissionSetting with the activity's mCtx and ignores
 * the dialog it receives.
 */
package com.wellavia.wnl

import android.content.DialogInterface
import com.wellavia.wnl.utils.SystemUtil

internal class CalendarPermissionSettingsListener(private val activity: MainActivity) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        SystemUtil.goToPermissionSetting(activity.mCtx)
    }
}
