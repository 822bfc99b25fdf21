/*
 * Gates MainActivity's GPS, location-option, storage and calendar work behind runtime permission
 * checks. Each WithPermissionCheck function runs the guarded method at once when its permissions
 * are held. Otherwise it shows a rationale or asks the system under a request code.
 * onRequestPermissionsResult maps that code back to the guarded method or to the denied and
 * never-ask-again handlers. Only the calendar path carries arguments, and it parks them in
 * file-level variables between the request and its result. The proceed and cancel functions let a
 * rationale dialog continue a request or abandon it.
 */
@file:JvmName("MainActivityPermissionsDispatcher")

package com.wellavia.wnl

import android.Manifest

import androidx.core.app.ActivityCompat

import permissions.dispatcher.PermissionUtils

/**
 * The PermissionRequest classes ask with these codes, and onRequestPermissionsResult branches on them.
 */
private const val REQUEST_CHECKSDPERMISSION = 0

internal const val REQUEST_INITGPSUTIL = 1

/**
 * Codes 1 and 2 ask for the same permission but send a grant to different methods, initGpsUtil and
 * initLocationOption.
 */
internal const val REQUEST_INITLOCATIONOPTION = 2

internal const val REQUEST_OPTCALENDAR = 3

private val PERMISSION_CHECKSDPERMISSION = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

internal val PERMISSION_INITGPSUTIL = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

internal val PERMISSION_INITLOCATIONOPTION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

internal val PERMISSION_OPTCALENDAR = arrayOf(Manifest.permission.WRITE_CALENDAR,
        Manifest.permission.READ_CALENDAR)

/**
 * These are top-level, so one copy is shared by every MainActivity instance. They are set only
 * when calendar permission is missing and are cleared once the REQUEST_OPTCALENDAR result arrives.
 */
private var optCalendarAction: Int? = null

private var optCalendarCbIndex: Int? = null

private var optCalendarOpt: String? = null

private var optCalendarCalendarEventJson: String? = null

/**
 * Three cases: a held permission runs initGpsUtil directly, a needed rationale calls
 * onGpsShowRationale and waits for the user, and otherwise the system prompt opens at once.
 */
fun MainActivity.initGpsUtilWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_INITGPSUTIL)) {
        initGpsUtil()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITGPSUTIL)) {
        onGpsShowRationale()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_INITGPSUTIL, REQUEST_INITGPSUTIL)
    }
}

/**
 * Used after a rationale to make the actual system request; the outcome still arrives through
 * onRequestPermissionsResult under code 1.
 */
fun MainActivity.proceedInitGpsUtilPermissionRequest() {
    ActivityCompat.requestPermissions(this, PERMISSION_INITGPSUTIL, REQUEST_INITGPSUTIL)
}

fun MainActivity.cancelInitGpsUtilPermissionRequest() {
    onGpsDenied()
}

/**
 * Storage has no rationale step, and its result handler acts only on a grant.
 */
fun MainActivity.checkSdPermissionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_CHECKSDPERMISSION)) {
        checkSdPermission()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_CHECKSDPERMISSION, REQUEST_CHECKSDPERMISSION)
    }
}

fun MainActivity.initLocationOptionWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_INITLOCATIONOPTION)) {
        initLocationOption()
    } else if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITLOCATIONOPTION)) {
        onGpsShowRationale()
    } else {
        ActivityCompat.requestPermissions(this, PERMISSION_INITLOCATIONOPTION, REQUEST_INITLOCATIONOPTION)
    }
}

fun MainActivity.proceedInitLocationOptionPermissionRequest() {
    ActivityCompat.requestPermissions(this, PERMISSION_INITLOCATIONOPTION, REQUEST_INITLOCATIONOPTION)
}

fun MainActivity.cancelInitLocationOptionPermissionRequest() {
    onGpsDenied()
}

/**
 * The arguments are stored before either branch so a later grant can replay the call. A second
 * call made before the result arrives overwrites the first call's arguments.
 */
fun MainActivity.optCalendarWithPermissionCheck(action: Int, cbIndex: Int, opt: String, calendarEventJson: String) {
    if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_OPTCALENDAR)) {
        optCalendar(action, cbIndex, opt, calendarEventJson)
    } else {
        optCalendarAction = action
        optCalendarCbIndex = cbIndex
        optCalendarOpt = opt
        optCalendarCalendarEventJson = calendarEventJson
        if (PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_OPTCALENDAR)) {
            onCalendarShowRationale()
        } else {
            ActivityCompat.requestPermissions(this, PERMISSION_OPTCALENDAR, REQUEST_OPTCALENDAR)
        }
    }
}

fun MainActivity.proceedOptCalendarPermissionRequest() {
    ActivityCompat.requestPermissions(this, PERMISSION_OPTCALENDAR, REQUEST_OPTCALENDAR)
}

fun MainActivity.cancelOptCalendarPermissionRequest() {
    onCalendarDenied()
}

/**
 * The activity's own result callback must forward requestCode and grantResults here. Codes not
 * listed match no branch and are ignored.
 */
fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        REQUEST_CHECKSDPERMISSION -> {
            // A storage denial is dropped silently, with no handler called.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                checkSdPermission()
            }
        }
        REQUEST_INITGPSUTIL -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                initGpsUtil()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITGPSUTIL)) {
                onGpsNeverAskAgain()
            } else {
                onGpsDenied()
            }
        }
        REQUEST_INITLOCATIONOPTION -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                initLocationOption()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_INITLOCATIONOPTION)) {
                onGpsNeverAskAgain()
            } else {
                onGpsDenied()
            }
        }
        REQUEST_OPTCALENDAR -> {
            // With grantResults [GRANTED, DENIED] for write and read calendar, verification fails
            // and the stored call is not replayed.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                // This re-checks that both calendar permissions are actually held before the
                // stored arguments are used.
                if (PermissionUtils.hasSelfPermissions(this, *PERMISSION_OPTCALENDAR)) {
                    // These values were set by optCalendarWithPermissionCheck; a result that
                    // arrives without them (the process was recreated meanwhile) is dropped.
                    val action = optCalendarAction ?: return
                    val cbIndex = optCalendarCbIndex ?: return
                    val opt = optCalendarOpt ?: return
                    val calendarEventJson = optCalendarCalendarEventJson ?: return
                    optCalendar(action, cbIndex, opt, calendarEventJson)
                }
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *PERMISSION_OPTCALENDAR)) {
                onCalendarNeverAskAgain()
            } else {
                onCalendarDenied()
            }
            // The values are cleared after grant, never-ask-again and denial alike, so a later
            // result cannot replay stale arguments.
            optCalendarAction = null
            optCalendarCbIndex = null
            optCalendarOpt = null
            optCalendarCalendarEventJson = null
        }
    }
}
