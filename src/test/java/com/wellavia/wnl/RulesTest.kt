/*
 * Checks the app's standalone rules without launching the activity: coordinate conversion, angle
 * arithmetic, heading smoothing in MySensorEventListener, resumable download with an md5 check,
 * zip extraction that stays inside the target folder, and EventManager delivery. Each test calls
 * the production code directly and asserts exact values or values within a tolerance, so changing
 * a formula or threshold in those classes shows up here.
 */
package com.wellavia.wnl

import android.hardware.Sensor
import com.wellavia.standin.StandInServer
import com.wellavia.wnl.event.EventManager
import com.wellavia.wnl.event.MySensorEventListener
import com.wellavia.wnl.event.Observer
import com.wellavia.wnl.utils.DownloadFile
import com.wellavia.wnl.utils.MathUtil
import com.wellavia.wnl.utils.SystemUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    @Test
    fun gcj02ToWgs84AgainstKnownPoints() {
        // A point inside China shifts by about 0.0014 degrees of latitude and 0.0062 of longitude.
        val beijing = SystemUtil.transformGCJ2WGS(39.9101, 116.4037)
        assertEquals(39.9087, beijing.first, 1e-4)
        assertEquals(116.3975, beijing.second, 1e-4)
        // A point outside China comes back exactly unchanged, compared as a whole Pair with no
        // tolerance.
        assertEquals(35.6812 to 139.7671, SystemUtil.transformGCJ2WGS(35.6812, 139.7671))
    }

    @Test
    fun angleRules() {
        // mirrorAngle agrees with (−a) mod 360: −90 gives 90 and 90 gives 270. normalizeAngle
        // brings −30 into [0, 360) as 330.
        assertEquals(90f, MathUtil.mirrorAngle(-90f))
        assertEquals(270f, MathUtil.mirrorAngle(90f))
        assertEquals(330f, MathUtil.normalizeAngle(-30f))
        // Halves round away from zero: 2.5 gives 3 and −2.5 gives −3, while −2.4 still gives −2.
        assertEquals(3, MathUtil.roundToInt(2.5f))
        assertEquals(-3, MathUtil.roundToInt(-2.5f))
        assertEquals(-2, MathUtil.roundToInt(-2.4f))
        // A difference of 0.000001 does not count as greater, so isGreater compares with a margin
        // rather than strictly.
        assertFalse(MathUtil.isGreater(1.000001f, 1f))
        // Going from 350 towards 10 yields 8.2, which lies past the 0/360 seam, so the short way
        // round is taken.
        assertEquals(8.2f, MathUtil.animateAngle(350f, 10f), 1e-3f)
        val angles = FloatArray(3)
        // Two components at 0.7071068, the sine and cosine of 45 degrees, describe a 90-degree
        // turn; it comes out as 270 in the third angle.
        MathUtil.quaternionToEuler(floatArrayOf(0.7071068f, 0f, 0f, 0.7071068f), angles)
        assertEquals(270f, angles[2], 1e-3f)
        // base offset, x y z w: the other roll takes over when |x| > 0.45
        assertEquals(280f, MathUtil.getRotationAngles(floatArrayOf(0.1f, 0.6f, 0.3f, 0.735f), true)[0])
        // The first two values of the previous array are swapped, so |x| = 0.6 passes 0.45 and the
        // base angle moves from 280 to 287.
        assertEquals(287f, MathUtil.getRotationAngles(floatArrayOf(0.6f, 0.1f, 0.3f, 0.735f), true)[0])
    }

    @Test
    fun headingIsSmoothedOverThreeReadingsAndCrossesTheSeamAtOnce() {
        val reported = ArrayList<Float>()
        val listener = MySensorEventListener(object : MySensorEventListener.SensorEventCallback {
            override fun onXmfChange(value: Float) {}
            override fun onYmfChange(value: Float) {}
            override fun onZmfChange(value: Float) {}
            override fun onZOrientationChange(value: Float) { reported.add(value) }
        })
        val orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION)
        fun heading(vararg values: Float) = values.forEach {
            listener.onSensorChanged(SensorEventBuilder.newBuilder(orientation, floatArrayOf(it, 0f, 0f)).build())
        }
        // The first reading is reported as it comes.
        heading(359.4f)
        assertEquals(listOf(359.4f), reported)
        // 0.2 after 359.4 is reported directly instead of being averaged into a value near 180.
        heading(0.2f)
        assertEquals(listOf(359.4f, 0.2f), reported)
        // Readings 10 and 11 add nothing to the reported list.
        heading(10f, 11f)
        assertEquals(listOf(359.4f, 0.2f), reported)
        heading(50f)
        // 7.066667 is (0.2 + 10 + 11) / 3, the mean of the three readings before 50, so the
        // reported heading lags the newest reading.
        assertEquals(7.066667f, reported.last(), 1e-4f)
    }

    @Test
    fun downloadResumesFromWhatIsOnDiskAndUnzipStaysInItsFolder() {
        val app = RuntimeEnvironment.getApplication()
        val server = StandInServer.start()
        val source = File("stubs/host/data/files/wnl-117.apk").readBytes()
        // Half of the file is put on disk first, so the download has to continue from that length
        // and append the rest.
        val target = File(app.cacheDir, "part.apk").apply { writeBytes(source.copyOf(source.size / 2)) }
        val codes = ArrayList<Int>()
        // The callback gets progress values ending with 200. A first value of at least 50 shows
        // that counting began from the half already on disk.
        DownloadFile.getInstance(app).downloadFile(server.url("files/wnl-117.apk"), target.path, StandInServer.md5(source), { codes.add(it) }, 0)
        val end = System.currentTimeMillis() + 5000
        // The download runs on another thread, so the test polls for up to five seconds.
        while (codes.lastOrNull() != 200 && System.currentTimeMillis() < end) Thread.sleep(20)
        assertEquals(200, codes.last())
        assertTrue(codes.first() >= 50)
        assertArrayEquals(source, target.readBytes())
        // longer than the server's file (416), and as long but not the same: each starts over
        for ((stale, md5) in listOf(source + ByteArray(16) to "", ByteArray(source.size) to StandInServer.md5(source))) {
            target.writeBytes(stale)
            codes.clear()
            val until = System.currentTimeMillis() + 10000
            DownloadFile.getInstance(app).downloadFile(server.url("files/wnl-117.apk"), target.path, md5, { codes.add(it) }, 1)
            // Only the final bytes are asserted here; if the wait runs out, the byte comparison is
            // what fails.
            while (codes.lastOrNull() != 200 && System.currentTimeMillis() < until) Thread.sleep(20)
            assertArrayEquals(source, target.readBytes())
        }
        server.stop()

        val zip = File(app.cacheDir, "x.zip")
        // One plain entry and one whose name climbs out of the target folder by "../".
        ZipOutputStream(zip.outputStream()).use {
            it.putNextEntry(ZipEntry("ok/a.txt")); it.write(1)
            it.putNextEntry(ZipEntry("../evil.txt")); it.write(2)
        }
        val errors = ArrayList<String>()
        // The "../" entry would resolve to cacheDir itself, which is where its absence is checked;
        // the refusal is reported through onError and does not stop the other entry.
        DownloadFile.getInstance(app).unZip(zip.path, File(app.cacheDir, "out").path, object : DownloadFile.IProgress {
            override fun onProgress(progress: Int) {}
            override fun onDone() {}
            override fun onError(msg: String) { errors.add(msg) }
        })
        assertTrue(File(app.cacheDir, "out/ok/a.txt").isFile)
        assertFalse(File(app.cacheDir, "evil.txt").exists())
        // The error text is matched exactly, including the entry name.
        assertEquals(listOf("非法zip条目 ../evil.txt"), errors)
    }

    @Test
    fun eventsReachTheirObserversOnTheMainThreadOnce() {
        val got = ArrayList<Any?>()
        val observer = object : Observer {
            override fun listEvents() = intArrayOf(0)
            override fun onEvent(event: Int, vararg args: Any?) { got.add(args.firstOrNull()) }
        }
        // Registering the same observer twice must still deliver each event once.
        EventManager.register(observer)
        EventManager.register(observer)
        // notify posts to the main looper, so nothing arrives until that looper is idled.
        EventManager.notify(0, "paid")
        assertEquals(0, got.size)
        ShadowLooper.idleMainLooper()
        assertEquals(listOf<Any?>("paid"), got)
        // After unregister, a further notify reaches nobody and the count stays at one.
        EventManager.unregister(observer)
        EventManager.notify(0, "again")
        ShadowLooper.idleMainLooper()
        assertEquals(1, got.size)
    }
}
