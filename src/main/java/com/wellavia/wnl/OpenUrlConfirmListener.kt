/*
 * A dialog callback that reloads activity.url through loadUrl and then dismisses the dialog it was
 * given.
 */
package com.wellavia.wnl

import android.content.DialogInterface

internal class OpenUrlConfirmListener(private val activity: MainActivity) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        activity.loadUrl(activity.url)
        it.dismiss()
    }
}
