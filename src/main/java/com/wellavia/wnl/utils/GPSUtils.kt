/*
 * Holds the given Activity and declares no members of its own.
 */
package com.wellavia.wnl.utils

import android.app.Activity

class GPSUtils(private val activity: Activity)
