/*
 * Wraps a MainActivity in a PermissionRequest. Its proceed asks for ACCESS_FINE_LOCATION under
 * REQUEST_INITLOCATIONOPTION, and its cancel calls onGpsDenied, the same handler the GPS request
 * uses. The activity is held weakly, so both methods do nothing once it is gone.
 */
package com.wellavia.wnl

import androidx.core.app.ActivityCompat

import java.lang.ref.WeakReference

import permissions.dispatcher.PermissionRequest

internal class MainActivityInitLocationOptionPermissionRequest(target: MainActivity) : PermissionRequest {
    private val weakTarget: WeakReference<MainActivity> = WeakReference(target)

    override fun proceed() {
        val target: MainActivity = weakTarget.get() ?: return
        ActivityCompat.requestPermissions(target, PERMISSION_INITLOCATIONOPTION, REQUEST_INITLOCATIONOPTION)
    }

    override fun cancel() {
        val target: MainActivity = weakTarget.get() ?: return
        target.onGpsDenied()
    }
}
