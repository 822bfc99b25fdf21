/*
 * Turns Android sensor events into change callbacks on a SensorEventCallback and filters out small
 * or rapid changes. Rotation-vector angles are checked at most every 100 ms against the last
 * reported values. Orientation azimuths are averaged in batches of three, with a shortcut for
 * readings that cross 0/360. Accelerometer and magnetic-field events only refresh cached arrays,
 * which calculateOrientation turns into degrees and smooths in its own batches. All filter state
 * lives in instance fields that are updated without synchronization.
 */
package com.wellavia.wnl.event

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.util.Log
import com.wellavia.wnl.utils.MathUtil
import kotlin.math.abs
import kotlin.math.roundToInt

class MySensorEventListener : SensorEventListener {

    private val TAG = "MySensorEventListener"
    /**
     * 感应方向变化，刷新界面的回调
     */
    private var mCallBack: SensorEventCallback

    /**
     * 重力传感器
     */
    private var accelerometerValues = FloatArray(3)
    /**
     * 地磁场传感器
     */
    private var magneticFieldValues = FloatArray(3)


    /**
     * Threshold for the three-sample batches; at 0, any difference of one or more whole degrees
     * after rounding triggers a callback.
     */
    private var OFFSET = 0f//偏移量

    constructor(callBack: SensorEventCallback){
        mCallBack = callBack
    }

    fun setCallback(callBack: SensorEventCallback) {
        mCallBack = callBack
    }

    override fun onSensorChanged(event: SensorEvent?) {
        // A null event or sensor gives a null type that matches no branch, so the !! below cannot
        // fail.
        when (event?.sensor?.type) {
            Sensor.TYPE_ACCELEROMETER //加速度传感器
            -> {
                // Only the first three values are copied, into arrays that calculateOrientation
                // reads.
                System.arraycopy(
                    event!!.values,
                    0,
                    accelerometerValues,
                    0,
                    accelerometerValues.size
                )
            }
            Sensor.TYPE_MAGNETIC_FIELD //地磁场传感器
            -> {
                System.arraycopy(
                    event!!.values,
                    0,
                    magneticFieldValues,
                    0,
                    magneticFieldValues.size
                )
            }
            Sensor.TYPE_ROTATION_VECTOR ->{
                // Angles are computed for every event, even when the 100 ms throttle below drops
                // it; elements 0, 1 and 2 are treated as Z, Y and X.
                var rotationAngles = MathUtil.getRotationAngles(event!!.values, false)
                if (System.currentTimeMillis() - startTime_Vector >= 100) {
                    startTime_Vector = System.currentTimeMillis()

                    var mZRotation = rotationAngles[0]
                    // The comparison is against the last reported value, not the previous reading,
                    // so a slow drift still fires once it passes 0.05; Y and X use 0.1.
                    if (abs(currBatchZOrientationVector - mZRotation) > 0.05f) {//偏移量
                        mCallBack.onZmfChange(mZRotation)//刷新
                        currBatchZOrientationVector = mZRotation
                    }

                    var mYRotation = rotationAngles[1]
                    if (abs(currBatchYOrientationVector - mYRotation) > 0.1f) {//偏移量
                        mCallBack.onYmfChange(mYRotation)//刷新
                        currBatchYOrientationVector = mYRotation
                    }

                    var mXRotation = rotationAngles[2]
                    if (abs(currBatchXOrientationVector - mXRotation) > 0.1f) {//偏移量
                        mCallBack.onXmfChange(mXRotation)//刷新
                        currBatchXOrientationVector = mXRotation
                    }
                }
            }
            Sensor.TYPE_ORIENTATION -> {
                if (System.currentTimeMillis() - startTime_Orientation >= 1000) {
                    startTime_Orientation = System.currentTimeMillis()
                }

                // The counter starts at 0 and the check itself increments it, so readings 1 to 3
                // are summed and reading 4 reports their average and starts the next sum; e.g. 10,
                // 11 and 12 average 11, which is sent unless the last value also rounds to 11.
                if (currBatchZOrientationTime++ == 3) {
                    if (abs(currZOrientation.roundToInt() - (currBatchZOrientation / 3f).roundToInt()) > OFFSET) {//偏移量
                        currZOrientation = currBatchZOrientation / 3f
                        mCallBack.onZOrientationChange(currZOrientation)//刷新
                    }

                    currBatchZOrientationTime = 1
                    currBatchZOrientation = event!!.values[0]//1
                } else {
                    // Wrap shortcut: a reading that rounds to 0 while the running sum is above
                    // 358, or rounds above 358 while the sum rounds to 0, is sent raw, and the
                    // batch restarts holding only that reading.
                    if (event!!.values[0].roundToInt() == 0 && currBatchZOrientation > 358 ||
                        (event.values[0].roundToInt() > 358 && currBatchZOrientation.roundToInt() == 0)) {
                        mCallBack.onZOrientationChange(event.values[0])//刷新
                        currBatchZOrientationTime = 1
                        currBatchZOrientation = 0f
                    }

                    currBatchZOrientation += event.values[0]//1
                }
            }
        }
    }

    /**
     * Last reported azimuth, running sum and sample counter for the orientation-sensor batches.
     */
    private var currZOrientation = 0f//z轴方向
    private var currBatchZOrientation = 0f
    private var currBatchZOrientationTime = 0
    private var startTime_Orientation = 0L

    private var startTime_Vector = 0L
    private var currBatchZOrientationVector = 0f
    private var currBatchXOrientationVector = 0f
    private var currBatchYOrientationVector = 0f

    /**
     * The Xmf, Ymf and Zmf groups each hold a last reported value, a running sum and a counter for
     * calculateOrientation.
     */
    private var currXmfOrientation = 0f//x轴方向
    private var currBatchXmfOrientation = 0f
    private var currBatchXmfOrientationTime = 0

    private var currYmfOrientation = 0f//y轴方向
    private var currBatchYmfOrientation = 0f
    private var currBatchYmfOrientationTime = 0

    private var currZmfOrientation = 0f//z轴方向
    private var currBatchZmfOrientation = 0f
    private var currBatchZmfOrientationTime = 0
    private var startTime = 0L
    /**
     * 根据两个传感器的数据算出绕 Z 轴,X 轴,Y 轴旋转的角度
     */
    private fun calculateOrientation() {
        var values = FloatArray(3)
        var R = FloatArray(9)

        // Builds the rotation matrix from the cached readings; getOrientation then fills azimuth,
        // pitch and roll in radians.
        SensorManager.getRotationMatrix(R, null, accelerometerValues, magneticFieldValues)
        SensorManager.getOrientation(R, values)

        /**
         * values[0] 此时是弧度，转换为度
         * 获取Z轴的转向角
         */
        var zDegree  = Math.toDegrees(values[0].toDouble()).toFloat()
        /**
         * 获取X轴的倾斜角，+90
         */
        var xDegree = Math.toDegrees(values[1].toDouble()).toFloat() + 90f
        /**
         * 获取Y轴的倾斜角，+90
         */
        var yDegree = Math.toDegrees(values[2].toDouble()).toFloat() + 90f

        // Azimuth arrives in the range -180 to 180 degrees; shifting negatives gives 0 to 360,
        // e.g. -30 becomes 330.
        zDegree = if (0 > zDegree) {
            zDegree + 360f
        } else {
            zDegree
        }

        if (System.currentTimeMillis() - startTime >= 1000) {
            startTime = System.currentTimeMillis()
            Log.i(TAG, "GBGBGB Z=${zDegree.toInt()} x=${xDegree.toInt()} Y=${yDegree.toInt()}")
        }

        /**
         * 开始进入防抖动
         */
        if (currBatchXmfOrientationTime++ == 10) {
            // X uses ten-sample batches and a fixed 5-degree threshold: e.g. with last value 90
            // and average 96.4, which rounds to 96, the difference of 6 exceeds 5, so 96.4 is
            // reported.
            if (abs(
                    currXmfOrientation.roundToInt()
                        - (currBatchXmfOrientation / 10f).roundToInt()
                ) > 5
            ) {
                currXmfOrientation = currBatchXmfOrientation / 10f
                mCallBack.onXmfChange(currXmfOrientation)
            }

            currBatchXmfOrientationTime = 1
            currBatchXmfOrientation = xDegree
        } else {
            currBatchXmfOrientation += xDegree
        }

        if (currBatchYmfOrientationTime++ == 3) {
            if (abs(currYmfOrientation.roundToInt() - (currBatchYmfOrientation / 3f).roundToInt()) > OFFSET) {//偏移量
                currYmfOrientation = currBatchYmfOrientation / 3f
                mCallBack.onYmfChange(currYmfOrientation)//刷新
            }

            currBatchYmfOrientationTime = 1
            currBatchYmfOrientation = yDegree
        } else {
            currBatchYmfOrientation += yDegree
        }

        if (currBatchZmfOrientationTime++ == 3) {
            if (abs(currZmfOrientation.roundToInt() - (currBatchZmfOrientation / 3f).roundToInt()) > OFFSET) {//偏移量
                currZmfOrientation = currBatchZmfOrientation / 3f
                mCallBack.onZmfChange(currZmfOrientation)//刷新
            }

            currBatchZmfOrientationTime = 1
            currBatchZmfOrientation = zDegree
        } else {
            // This is the same wrap shortcut as in the orientation branch, but here the counter
            // resets to 0.
            if (zDegree.roundToInt() == 0 && currBatchZmfOrientation > 358 ||
                (zDegree.roundToInt() > 358 && currBatchZmfOrientation.roundToInt() == 0)) {
                mCallBack.onZmfChange(zDegree)//刷新
                currBatchZmfOrientationTime = 0
                currBatchZmfOrientation = 0f
            }

            currBatchZmfOrientation += zDegree//1
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /**
     * Receives filtered angles; the Xmf, Ymf and Zmf methods are fed by rotation-vector events and
     * by calculateOrientation.
     */
    interface SensorEventCallback {
        fun onXmfChange(value: Float)
        fun onYmfChange(value: Float)
        fun onZmfChange(value: Float)
        fun onZOrientationChange(value: Float)
    }
}
