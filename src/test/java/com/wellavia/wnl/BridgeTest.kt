/*
 * Checks JsInterface calls made the way the page makes them: device info, location, the rotation
 * sensor, and the smaller calls. Answers are read from page as javascript:callbackFromNative urls
 * whose first two arguments identify the call and whose last one carries the data. Location and
 * sensor tests also check that listeners follow the activity's lifecycle, and the permission test
 * walks the deny, rationale and services-off dialogs.
 */
package com.wellavia.wnl

import android.Manifest
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import com.wellavia.wnl.utils.JsInterface
import com.wellavia.wnl.utils.PreferenceHelper
import com.wellavia.wnl.utils.PreferenceHelper.jwtToken
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

class BridgeTest : PageTest() {
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private fun fix(lat: Double, lng: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat
        longitude = lng
        accuracy = 12f
    }

    @Test
    fun deviceInfoDescribesAppAndScreen() {
        // getDeviceInfo returns a JSON string. appver is the versionCode 116, and screensize is
        // width x height from displayMetrics.
        val info = JSONObject(JsInterface(launch()).getDeviceInfo())
        val dm = app.resources.displayMetrics
        assertEquals("com.wellavia.wnl", info.getString("pkg"))
        assertEquals(116, info.getInt("appver"))
        assertEquals("${dm.widthPixels}x${dm.heightPixels}", info.getString("screensize"))
        assertEquals("0", info.getString("x5"))
        assertTrue(info.has("d_model") && info.has("d_brand") && info.getInt("statusbar_height") > 0 && info.has("navbar_height"))
    }

    @Test
    fun locationReachesThePageInWgs84WhenItComesAndAtOnceLater() {
        // With fine location already granted, no dialog appears and the request goes straight to
        // the location manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val bridge = JsInterface(launch())
        bridge.location(4, 1)
        Screen.settle(100)
        // The page gets this fix shifted by about -0.0014 in lat and -0.0062 in lng, checked to
        // within 1e-4.
        shadowOf(locationManager).simulateLocation(fix(39.9101, 116.4037))
        Screen.settle(100)
        // location(4, 1) answers as callbackFromNative(1,4,'json'), with its two arguments in
        // swapped order.
        val json = JSONObject(page!!.substringAfter("javascript:callbackFromNative(1,4,'").removeSuffix("')"))
        assertEquals(39.9087, json.getDouble("lat"), 1e-4)
        assertEquals(116.3975, json.getDouble("lng"), 1e-4)

        // Once a fix exists, a later call answers within 100 ms without waiting for a new one.
        bridge.location(5, 2)
        Screen.settle(100)
        assertTrue(page!!.startsWith("javascript:callbackFromNative(2,5,'{"))
        // Destroying the activity must remove every location listener.
        controller.pause().stop().destroy()
        assertTrue(shadowOf(locationManager).locationUpdateListeners.isEmpty())
    }

    @Test
    fun locationPermissionAndServiceFlow() {
        val bridge = JsInterface(launch())
        bridge.location(1, 1)
        // Denied with no rationale, the dialog's button opens this app's details page.
        answerPermissions(grant = false)
        Screen.tap(activity, "去开启")
        assertEquals("package:com.wellavia.wnl", started().last().dataString)

        // When a rationale is due, the dialog offers a retry, and a second denial shows the
        // no-precise-location toast.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true)
        bridge.location(1, 1)
        Screen.settle(100)
        Screen.tap(activity, "再次申请")
        answerPermissions(grant = false)
        assertEquals("暂无精确定位权限", ShadowToast.getTextOfLatestToast())

        // With location services off, a granted request leads to the services-off dialog. Its
        // button opens location source settings and sets isToOpenLocationService.
        shadowOf(locationManager).setLocationEnabled(false)
        bridge.location(1, 1)
        Screen.settle(100)
        Screen.tap(activity, "再次申请")
        answerPermissions(grant = true)
        assertTrue(Screen.texts(activity).contains("您的定位服务未开启，无法使用天气定位等功能,如需使用请点击‘去开启’按钮！"))
        Screen.tap(activity, "去开启")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().last().action)
        assertTrue(activity.isToOpenLocationService)
    }

    @Test
    fun rotationReachesThePageWhileOpenAndNotWhilePaused() {
        val sensors = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // A rotation-vector sensor has to exist before openSensorEvent can register for it.
        val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
        shadowOf(sensors).addSensor(rotation)
        val bridge = JsInterface(launch())
        bridge.openSensorEvent()
        val event = SensorEventBuilder.newBuilder(rotation, floatArrayOf(0.9f, 0.3f, 0.2f, 0.1f)).build()
        shadowOf(sensors).sendSensorEventToListeners(event)
        Screen.settle(100)
        // Each event reaches the page as type 3 with callback -1 and three whole numbers.
        assertTrue(page!!.matches(Regex("javascript:callbackFromNative\\(3,-1,'\\d+,\\d+,\\d+'\\)")))

        // The listener is dropped on pause, comes back on resume, and goes for good after
        // stopSensorEvent.
        controller.pause()
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        controller.resume()
        assertFalse(shadowOf(sensors).listeners.isEmpty())
        bridge.stopSensorEvent()
        assertTrue(shadowOf(sensors).listeners.isEmpty())
    }

    @Test
    fun restOfTheBridge() {
        val bridge = JsInterface(launch())
        // updateToken stores the token in preferences as jwtToken.
        bridge.updateToken("jwt-1")
        assertEquals("jwt-1", PreferenceHelper.instance().jwtToken)
        bridge.openUrlByBrowser("https://calendar.example/help")
        assertEquals("https://calendar.example/help", started().last().dataString)
        assertFalse(bridge.hasPermission(Manifest.permission.READ_CALENDAR))
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR)
        assertTrue(bridge.hasPermission(Manifest.permission.READ_CALENDAR))
        bridge.openAppInfoPage()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().last().action)
        // The effect of clearCache isn't checked. exitApp must finish the activity.
        assertTrue(bridge.isSupportPay())
        bridge.clearCache()
        bridge.exitApp()
        assertTrue(activity.isFinishing)
    }
}
