/*
 * Static helpers for sensor orientation math and angle smoothing. Vectors and quaternions become
 * degree angles, and the quaternion paths fold their results onto 0 to 360 with mirrorAngle or
 * sign flips. The animateAngle family moves a current angle part of the way toward a target,
 * sharing one AccelerateInterpolator and relying on isGreater and normalizeAngle, so repeated
 * calls that pass each result back as the current angle approach the target step by step. The
 * remaining helpers compare or round floats with fixed tolerances.
 */
package com.wellavia.wnl.utils;

import android.util.Log;
import android.view.animation.AccelerateInterpolator;

public class MathUtil {
    public static final int ZERO = 0;

    /**
     * Returns heading, angle from the +z axis, asin of x and asin of y, all in degrees. Each
     * component is divided by the vector's own length, so the input need not be unit length, but a
     * zero vector gives NaN. Input shorter than three returns four zeros.
     */
    public static float[] vectorToAngles(float[] normalizedVector) {
        float[] angles = new float[4];
        if (normalizedVector.length >= 3) {
            float x = normalizedVector[0];
            float y = normalizedVector[1];
            float z = normalizedVector[2];
            float length = (float)Math.sqrt(x * x + y * y + z * z);
            // Clamping z/length to [-1, 1] keeps acos from returning NaN when rounding pushes the
            // ratio just past 1.
            float azimuth = (float)Math.acos(Math.min(1.0, Math.max(-1.0, z / length)));
            float polar = (float)(Math.atan2(x, y) * 180.0 / Math.PI);
            angles[0] = polar;
            angles[1] = (float)(180.0f * azimuth / Math.PI);
            // atan2 returns -180 to 180, so negatives are shifted into 0 to 360: x=-1, y=0 gives
            // -90, then 270.
            if (angles[0] < 0) {
                angles[0] += 360.0;
            }
            angles[2] = (float)(180.0 * Math.asin(x / length) / Math.PI);
            angles[3] = (float)(180.0 * Math.asin(y / length) / Math.PI);
        }
        return angles;
    }

    /**
     * Reads the quaternion as w, x, y, z and writes roll, pitch and yaw in degrees into the first
     * three slots of angleVals, which must hold at least three. With null or short input,
     * angleVals is left untouched.
     */
    public static void quaternionToEuler(float[] quaternion, float[] angleVals) {
        if (quaternion != null && quaternion.length >= 4) {
            float w = quaternion[0];
            float x = quaternion[1];
            float y = quaternion[2];
            float z = quaternion[3];
            float roll = (float)Math.atan2(2.0f * (w * x + y * z), 1.0f - 2.0f * (x * x + y * y)) * 180.0f / (float) Math.PI;
            // asin gives NaN if its argument leaves [-1, 1], which a quaternion that is not unit
            // length can cause.
            float pitch = (float)Math.asin(2.0f * (y * w - x * z)) * 180.0f / (float) Math.PI;
            float yaw = (float)Math.atan2(2.0f * (w * z + x * y), 1.0f - 2.0f * (z * z + y * y)) * 180.0f / (float) Math.PI;
            // Each -180 to 180 result becomes 0 to 360 with its direction reversed: 30 becomes 330
            // and -30 becomes 30.
            roll = mirrorAngle(roll);
            pitch = mirrorAngle(pitch);
            yaw = mirrorAngle(yaw);
            angleVals[0] = roll;
            angleVals[1] = pitch;
            angleVals[2] = yaw;
        }
    }

    /**
     * With isBaseOffset true the input is read as x, y, z, w and the result is rounded to whole
     * degrees; otherwise quaternionToEuler reads w first. Either branch returns three zeros for
     * null or short input.
     */
    public static float[] getRotationAngles(float[] quaternion, boolean isBaseOffset) {
        float[] angles = new float[3];
        if (isBaseOffset) {
            if (quaternion != null && quaternion.length >= 4) {
                float yaw;
                float pitch;
                float roll;
                float scale;
                // input is ordered x, y, z, w
                float quatX = quaternion[0];
                float quatY = quaternion[1];
                float quatZ = quaternion[2];
                float quatW = quaternion[3];
                float[] tempQuaternion = new float[4];
                // q and -q describe the same rotation, so negating all four when w is negative
                // keeps w non-negative for the formulas below.
                if (quatW < 0.0f) {
                    tempQuaternion[1] = -quatX;
                    tempQuaternion[2] = -quatY;
                    tempQuaternion[3] = -quatZ;
                    tempQuaternion[0] = -quatW;
                } else {
                    tempQuaternion[1] = quatX;
                    tempQuaternion[2] = quatY;
                    tempQuaternion[3] = quatZ;
                    tempQuaternion[0] = quatW;
                }
                float defaultQuatX = 2 * quatX;
                float defaultQuatZ = 2 * quatZ;
                // Built from the raw, unflipped components; it replaces roll below when the
                // absolute value of x exceeds 0.45.
                float fallbackRoll = (float)(Math.atan2(defaultQuatX * quatY - defaultQuatZ * quatW, 1 - defaultQuatX * quatX - defaultQuatZ * quatZ) * 180.0 / 3.14f);
                scale = 2 * tempQuaternion[0];
                roll = (float)(Math.atan2((tempQuaternion[0] * tempQuaternion[3] + tempQuaternion[1] * tempQuaternion[2]) * -2.0f, 2 * tempQuaternion[1] * tempQuaternion[1] + (scale * tempQuaternion[0] - 1)) * 180.0 / 3.14f);
                yaw = (float)(Math.atan2((tempQuaternion[0] * tempQuaternion[1] + tempQuaternion[2] * tempQuaternion[3]) * -2.0f, 2 * tempQuaternion[3] * tempQuaternion[3] + (2 * tempQuaternion[0] * tempQuaternion[0] - 1)) * 180.0 / 3.14f);
                pitch = (float)(Math.asin((tempQuaternion[1] * tempQuaternion[3] - tempQuaternion[0] * tempQuaternion[2]) * 2.0f) * 180.0 / 3.14f);
                if (Math.abs(quaternion[0]) > 0.45f) {
                    roll = fallbackRoll;
                }
                if (roll < 0) {
                    roll += 360.0f;
                }
                // originAngles is ordered roll, yaw, pitch; the swap below yields roll, pitch,
                // yaw.
                float[] originAngles = {roll, yaw, pitch};
                float[] transAngles = new float[3];
                // y z 轴互换
                transAngles[0] = originAngles[0];
                transAngles[1] = originAngles[2];
                transAngles[2] = originAngles[1];
                // Same folding as mirrorAngle: -20 becomes 20 and 20 becomes 340.
                if (transAngles[1] < 0) {
                    transAngles[1] = -transAngles[1];
                } else {
                    transAngles[1] = 360 - transAngles[1];
                }
                // Maps -180 to 180 onto 0 to 360 reversed: -90 gives 270 and 90 gives 90.
                transAngles[2] = 180 - transAngles[2];
                angles[0] = Math.round(transAngles[0]);
                angles[1] = Math.round(transAngles[1]);
                angles[2] = Math.round(transAngles[2]);
            }
            return angles;
        } else {
            quaternionToEuler(quaternion, angles);
            return angles;
        }
    }

    public static boolean isDoubleEqual(double double1, double double2) {
        return Math.abs(double2 - double1) <= 0.00001;
    }

    public static boolean isFloatEqual(float float1, float float2) {
        return Math.abs(float2 - float1) <= 0.00001f;
    }

    public static boolean isWithin(float value, float target, float offset) {
        return Math.abs(value - target) <= offset;
    }

    /**
     * An empty array returns 0 instead of dividing by zero.
     */
    public static float average(float[] values) {
        int len = values.length;
        if (len == 0) {
            return 0.0f;
        }
        float num = 0.0f;
        for (float value : values) {
            num += value;
        }
        return num / len;
    }

    public static boolean isZero(float value) {
        return Math.abs(value) < 0.0001f;
    }

    /**
     * Rounds half away from zero. The cast truncates toward zero, then one step outward is added
     * when the dropped fraction is at least 0.5: 2.5 gives 3, -2.5 gives -3, 2.4 gives 2.
     */
    public static int roundToInt(float value) {
        int rounded = (int) value;
        if (!(Math.abs(value - (float) rounded) < 0.5f)) {
            rounded = value < 0.0f ? rounded - 1 : rounded + 1;
        }
        return rounded;
    }

    /**
     * With the default factor, getInterpolation returns its input squared, so r of 0.3 gives 0.09
     * and 0.25 gives 0.0625.
     */
    private static AccelerateInterpolator interpolator = new AccelerateInterpolator();

    /**
     * When the gap exceeds 180 either way, the end angle is shifted by 360 to take the shorter way
     * round: end 350 and current 10 give a gap of -20. absValue is clamped to 0.2, so r is always
     * 0.3 and each call covers 0.09 of the gap: 10 - 1.8 = 8.2.
     */
    public static float animateAngle(float degreeEndAngle, float degreeCurAngle) {
        float[] angle360 = {degreeEndAngle, degreeCurAngle};
        if (MathUtil.isGreater(angle360[0] - angle360[1], 180.0f)) {
            angle360[0] = angle360[0] - 360.0f;
        } else if (MathUtil.isGreater(-180.0f, angle360[0] - angle360[1])) {
            angle360[0] = angle360[0] + 360.0f;
        }
        float changeValue = angle360[0] - angle360[1];
        float absValue = Math.abs(changeValue);
        if (MathUtil.isGreater(absValue, 0.2f)) {
            absValue = changeValue > 0 ? 0.2f : -0.2f;
        }
        float r = Math.abs(absValue) > 0.2f ? 0.5f : 0.3f;
        float newAngle = interpolator.getInterpolation(r) * changeValue + degreeCurAngle;
        return MathUtil.normalizeAngle(newAngle);
    }

    /**
     * Same shortest-way step, but absValue is clamped at 10, so r is always 0.25 and each call
     * covers 0.0625 of the gap: target 100 from 0 gives 6.25.
     */
    public static float animateAngleAt10(float angle, float mNorthAngle) {
        float[] angle360 = {angle, mNorthAngle};
        if (MathUtil.isGreater(angle360[0] - angle360[1], 180.0f)) {
            angle360[0] = angle360[0] - 360.0f;
        } else if (MathUtil.isGreater(-180.0f, angle360[0] - angle360[1])) {
            angle360[0] = angle360[0] + 360.0f;
        } else {
            Log.d("MathUtil", "setDegreeAngelWithoutAnimation, other");
        }
        float changeValue = angle360[0] - angle360[1];
        float absValue = Math.abs(changeValue);
        if (MathUtil.isGreater(absValue, 10.0f)) {
            absValue = changeValue > 0 ? 10.0f : -10.0f;
        }
        float r = Math.abs(absValue) > 10.0f ? 0.59f : 0.25f;
        float newAngle = interpolator.getInterpolation(r) * changeValue + mNorthAngle;
        return MathUtil.normalizeAngle(newAngle);
    }

    /**
     * Has no wraparound shift, so going from 350 toward 10 moves the long way: 0.09 of -340 is
     * -30.6, giving 319.4.
     */
    public static float animateAngleDirect(float angle, float mNorthAngle) {
        float[] angle360 = {angle, mNorthAngle};
        float changeValue = angle360[0] - angle360[1];
        float absValue = Math.abs(changeValue);
        if (MathUtil.isGreater(absValue, 1.0f)) {
            absValue = changeValue > 0 ? 1.0f : -1.0f;
        }
        float r = Math.abs(absValue) > 1.0f ? 0.5f : 0.3f;
        float newAngle = interpolator.getInterpolation(r) * changeValue + mNorthAngle;
        return MathUtil.normalizeAngle(newAngle);
    }

    /**
     * Angles 0.1 or more apart count as different, with no wraparound, so 359.95 and 0 differ.
     */
    public static boolean isDifferent(float angle1, float angle2) {
        float changeValue = Math.abs(angle2 - angle1);
        return changeValue >= 0.1;
    }


    /**
     * 0 stays 0, and 180 maps to 180.
     */
    public static float mirrorAngle(float rawAngle) {
        float result;
        if (rawAngle <= 0.0f) {
            result = -rawAngle;
        } else {
            result = 360.0f - rawAngle;
        }
        return result;
    }

    /**
     * True only when value1 exceeds value2 by more than 1e-5, so nearly equal values are not
     * greater.
     */
    public static boolean isGreater(float value1, float value2) {
        return value1 - value2 > 0.00001f;
    }

    /**
     * Adding 720 keeps Java's remainder non-negative for inputs down to -720, so -30 gives 330;
     * inputs below -720 still come out negative.
     */
    public static float normalizeAngle(float angle) {
        float result = (angle + 720) % 360;
        return result;
    }
}
