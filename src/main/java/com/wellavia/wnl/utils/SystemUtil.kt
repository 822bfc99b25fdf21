/*
 * Small helpers: opening a browser or this app's settings page, checking location services,
 * formatting coordinates, and converting GCJ-02 to WGS-84 with a single approximate offset.
 */
package com.wellavia.wnl.utils

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import com.wellavia.common.utils.PkgUtils
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

object SystemUtil {
    /**
     * Used only in transformGCJ2WGS, where they turn dLat and dLng into the degree offsets that
     * are subtracted at the end.
     */
    private const val A = 6378245.0
    private const val EE = 0.00669342162296594323

    fun openUrl(context: Context, url: String) = PkgUtils.openBrowser(context, url)

    fun isLocServiceEnable(context: Context): Boolean {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Either the GPS provider or the network provider being on counts as enabled.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun goToPermissionSetting(context: Context) {
        // NEW_TASK allows starting from a non-activity context, and the package uri opens this
        // app's own details page.
        context.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * Six decimals, so 39.9087 becomes 39.908700. The decimal mark follows the default locale.
     */
    fun convertLatLngToString(value: Double): String = String.format("%.6f", value)

    /**
     * GCJ-02 (China's offset coordinates) to WGS-84; points outside China are not offset.
     */
    fun transformGCJ2WGS(lat: Double, lng: Double): Pair<Double, Double> {
        // Only this box is tested. For example, lng 2.35 is below 72.004 and comes back unchanged.
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) return lat to lng
        // x and y are offsets from the fixed origin at 105, 35, around which the polynomial and
        // sine terms expand.
        val x = lng - 105.0
        val y = lat - 35.0
        var dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) +
                (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
                (20.0 * sin(y * PI) + 40.0 * sin(y / 3.0 * PI)) * 2.0 / 3.0 +
                (160.0 * sin(y / 12.0 * PI) + 320.0 * sin(y * PI / 30.0)) * 2.0 / 3.0
        var dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) +
                (20.0 * sin(6.0 * x * PI) + 20.0 * sin(2.0 * x * PI)) * 2.0 / 3.0 +
                (20.0 * sin(x * PI) + 40.0 * sin(x / 3.0 * PI)) * 2.0 / 3.0 +
                (150.0 * sin(x / 12.0 * PI) + 300.0 * sin(x / 30.0 * PI)) * 2.0 / 3.0
        val radLat = lat / 180.0 * PI
        val magic = 1 - EE * sin(radLat) * sin(radLat)
        val sqrtMagic = sqrt(magic)
        dLat = dLat * 180.0 / (A * (1 - EE) / (magic * sqrtMagic) * PI)
        dLng = dLng * 180.0 / (A / sqrtMagic * cos(radLat) * PI)
        // The offset is subtracted once rather than iterated, so the result approximates the
        // inverse of the forward shift.
        return (lat - dLat) to (lng - dLng)
    }
}
