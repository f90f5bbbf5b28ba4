/*
 * Collects the sensor types the device reports and turns them, with a timestamp, into a
 * capabilities value.
 */
package cn.elrozo.coach.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager

class PhoneMotionSensorCapabilityScanner(
    context: Context,
) {
    private val sensorManager = context.applicationContext
        .getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    fun scan(nowMs: Long = System.currentTimeMillis()): PhoneMotionSensorCapabilities {
        // Without a sensor service the set is empty; duplicate types collapse and first-seen order
        // is kept.
        val types = sensorManager?.getSensorList(Sensor.TYPE_ALL)?.mapTo(linkedSetOf()) { it.type }.orEmpty()
        return phoneMotionSensorCapabilities(types, nowMs)
    }
}
