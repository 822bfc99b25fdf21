// Stand-in for Anko's alert dialog DSL (org.jetbrains.anko), which no registry serves: the members
// this app calls, over the platform AlertDialog.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/**
 * Anko's AlertBuilder is a generic interface; here it is one plain class over the platform
 * AlertDialog.Builder.
 */
class AlertBuilder(private val ctx: Context) {
    internal val builder = AlertDialog.Builder(ctx)

    fun positiveButton(text: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(text: CharSequence, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(textResource: Int, onClicked: (DialogInterface) -> Unit) =
        negativeButton(ctx.getString(textResource), onClicked)

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null) =
    AlertBuilder(this).apply {
        builder.setMessage(message)
        title?.let { builder.setTitle(it) }
        init?.invoke(this)
    }
