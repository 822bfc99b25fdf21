/*
 * Dialog callback that opens the system location-source settings. If that screen cannot be
 * started, it falls back to the general settings screen.
 */
package com.wellavia.wnl

import android.content.DialogInterface
import android.content.Intent
import android.provider.Settings
import android.widget.Toast

internal class LocationSettingsClickListener(private val activity: MainActivity) : (DialogInterface) -> Unit {
    override fun invoke(it: DialogInterface) {
        val intent = Intent()
        intent.action = Settings.ACTION_LOCATION_SOURCE_SETTINGS
        try {
            activity.startActivity(intent)
            // The flag is set only after startActivity returns without throwing.
            activity.isToOpenLocationService = true
        } catch (e: Exception) {
            intent.action = Settings.ACTION_SETTINGS
            try {
                activity.startActivity(intent)
                activity.isToOpenLocationService = true
            } catch (e1: Exception) {
                // When both intents fail, a cannot-open-settings toast is shown, and
                // isToOpenLocationService keeps its previous value.
                Toast.makeText(activity, "无法打开设置页", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
