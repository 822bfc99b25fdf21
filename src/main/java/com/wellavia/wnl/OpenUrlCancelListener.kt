/*
 * A dialog callback that loads the activity's current url into the activity and then dismisses the
 * dialog.
 */
package com.wellavia.wnl

import android.content.DialogInterface

internal class OpenUrlCancelListener(private val activity: MainActivity) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        activity.loadUrl(activity.url)
        it.dismiss()
    }
}
