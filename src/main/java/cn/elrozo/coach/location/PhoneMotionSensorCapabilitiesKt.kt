@file:JvmName("PhoneMotionSensorCapabilitiesKt")

package cn.elrozo.coach.location

import android.hardware.Sensor

/**
 * Pure aggregation from Android sensor type codes to the motion fusion inputs available on the device.
 */
fun phoneMotionSensorCapabilities(
    sensorTypes: Set<Int>,
    scannedAtMs: Long,
): PhoneMotionSensorCapabilities =
    PhoneMotionSensorCapabilities(
        scannedAtMs = scannedAtMs,
        hasRotationVector = sensorTypes.contains(Sensor.TYPE_ROTATION_VECTOR),
        hasGameRotationVector = sensorTypes.contains(Sensor.TYPE_GAME_ROTATION_VECTOR),
        hasGeomagneticRotationVector =
            sensorTypes.contains(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR),
        hasAccelerometer =
            sensorTypes.any { type ->
                type == Sensor.TYPE_ACCELEROMETER ||
                    type == Sensor.TYPE_ACCELEROMETER_UNCALIBRATED
            },
        hasGyroscope =
            sensorTypes.any { type ->
                type == Sensor.TYPE_GYROSCOPE ||
                    type == Sensor.TYPE_GYROSCOPE_UNCALIBRATED
            },
        hasMagneticField =
            sensorTypes.any { type ->
                type == Sensor.TYPE_MAGNETIC_FIELD ||
                    type == Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED
            },
        hasGravity = sensorTypes.contains(Sensor.TYPE_GRAVITY),
        hasLinearAcceleration = sensorTypes.contains(Sensor.TYPE_LINEAR_ACCELERATION),
    )
