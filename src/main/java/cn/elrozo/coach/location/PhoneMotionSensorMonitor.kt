/*
 * Registers one listener for orientation, acceleration, magnetic and gyroscope sensors, keeps the
 * latest reading of each, and passes throttled snapshots to a callback. start prefers a fused
 * rotation-vector sensor and otherwise derives orientation from accelerometer plus magnetometer as
 * their events arrive. Each event updates shared state and then may emit, at most once per
 * interval of event timestamps. stop unregisters and clears everything, so a later start begins
 * without stale values.
 */
package cn.elrozo.coach.location

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager

class PhoneMotionSensorMonitor(
    context: Context,
    private val intervalMs: Long = 200L,
    private val onSnapshot: (PhoneMotionSensorSnapshot) -> Unit,
    private val onAccuracyChanged: (sensorType: Int, accuracy: Int) -> Unit = { _, _ -> },
) : SensorEventListener {
    private val sensorManager = context.applicationContext
        .getSystemService(Context.SENSOR_SERVICE) as? SensorManager

    // Latest three axes per sensor, reused across events and read only when the matching has-flag
    // is set.
    private val accelerometerValues = FloatArray(3)
    private val magneticFieldValues = FloatArray(3)
    private val gyroscopeValues = FloatArray(3)
    // When null, orientation comes from accelerometer and magnetometer instead of a fused sensor.
    private var orientationSensorType: Int? = null
    // These flags turn true on a sensor's first event, not on registration, so snapshots carry
    // null axes until data arrives.
    private var hasAccelerometer = false
    private var hasMagneticField = false
    private var hasGyroscope = false
    private var deviceTopAzimuthDegrees: Float? = null
    private var pitchDegrees: Float? = null
    private var rollDegrees: Float? = null
    private var lastEmitElapsedRealtimeNanos = 0L
    private var started = false

    init {
        require(intervalMs > 0) { "传感器采样间隔必须大于 0" }
    }

    // A repeated call while started returns true without registering twice; false means no sensor
    // service or nothing registered.
    fun start(): Boolean {
        if (started) return true
        val manager = sensorManager ?: return false
        resetReadings()
        // The when stops at the first success, so the geomagnetic variant is tried only when the
        // standard rotation vector is absent or refused.
        orientationSensorType = when {
            manager.register(Sensor.TYPE_ROTATION_VECTOR) -> Sensor.TYPE_ROTATION_VECTOR
            manager.register(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR) -> Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR
            else -> null
        }
        // These locals shadow the fields and only decide the result.
        val hasAccelerometer = manager.registerFirstAvailable(
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_ACCELEROMETER_UNCALIBRATED,
        )
        val hasMagneticField = manager.registerFirstAvailable(
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED,
        )
        val hasGyroscope = manager.registerFirstAvailable(
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED,
        )
        started = orientationSensorType != null || hasAccelerometer || hasMagneticField || hasGyroscope
        return started
    }

    // Unregisters only after a successful start, then clears readings so flags and angles cannot
    // leak into the next session.
    fun stop() {
        if (started) {
            sensorManager?.unregisterListener(this)
        }
        started = false
        resetReadings()
    }

    // Every branch ends in emitIfDue, so any event type can trigger a snapshot carrying the latest
    // values of all sensors.
    override fun onSensorChanged(event: SensorEvent) {
        when (event.sensor.type) {
            Sensor.TYPE_ROTATION_VECTOR,
            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> {
                updateOrientationFromRotationVector(event.values)
                emitIfDue(event.timestamp)
            }
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_ACCELEROMETER_UNCALIBRATED -> {
                copyAxis(event.values, accelerometerValues)
                hasAccelerometer = true
                // While a fused sensor is active, raw readings never overwrite its angles.
                if (orientationSensorType == null) {
                    updateOrientationFromAccelerometerAndMagneticField()
                }
                emitIfDue(event.timestamp)
            }
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED -> {
                copyAxis(event.values, magneticFieldValues)
                hasMagneticField = true
                if (orientationSensorType == null) {
                    updateOrientationFromAccelerometerAndMagneticField()
                }
                emitIfDue(event.timestamp)
            }
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> {
                copyAxis(event.values, gyroscopeValues)
                hasGyroscope = true
                emitIfDue(event.timestamp)
            }
            else -> emitIfDue(event.timestamp)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Accuracy changes with no sensor are dropped.
        sensor?.let { this.onAccuracyChanged.invoke(it.type, accuracy) }
    }

    private fun SensorManager.register(type: Int): Boolean {
        val sensor = getDefaultSensor(type) ?: return false
        // A refused registration counts as unavailable, so fallback continues.
        return registerListener(this@PhoneMotionSensorMonitor, sensor, SensorManager.SENSOR_DELAY_GAME)
    }

    // any short-circuits, so only the first type that registers is used; the uncalibrated one is
    // tried only when the calibrated one fails.
    private fun SensorManager.registerFirstAvailable(vararg types: Int): Boolean =
        types.any { type -> register(type) }

    private fun updateOrientationFromRotationVector(values: FloatArray) {
        val rotationMatrix = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values)
        updateOrientation(rotationMatrix)
    }

    private fun updateOrientationFromAccelerometerAndMagneticField() {
        // Until both vectors have arrived once, orientation stays null.
        if (!hasAccelerometer || !hasMagneticField) return
        val rotationMatrix = FloatArray(9)
        // If the matrix cannot be computed, the previous angles are kept.
        if (SensorManager.getRotationMatrix(rotationMatrix, null, accelerometerValues, magneticFieldValues)) {
            updateOrientation(rotationMatrix)
        }
    }

    private fun updateOrientation(rotationMatrix: FloatArray) {
        val orientation = FloatArray(3)
        SensorManager.getOrientation(rotationMatrix, orientation)
        // Azimuth is wrapped so -90 degrees becomes 270; pitch and roll are stored as returned.
        deviceTopAzimuthDegrees = normalizePhoneMotionDegrees(
            Math.toDegrees(orientation[0].toDouble()).toFloat(),
        )
        pitchDegrees = Math.toDegrees(orientation[1].toDouble()).toFloat()
        rollDegrees = Math.toDegrees(orientation[2].toDouble()).toFloat()
    }

    private fun emitIfDue(elapsedRealtimeNanos: Long) {
        // With the default 200 ms this is 200,000,000 ns; after an emit at 1.00 s, an event at
        // 1.15 s is skipped and one at 1.21 s emits. A zero last time lets the first event after a
        // reset emit at once.
        val intervalNanos = intervalMs * 1_000_000
        if (lastEmitElapsedRealtimeNanos > 0L && elapsedRealtimeNanos - lastEmitElapsedRealtimeNanos < intervalNanos) {
            return
        }
        lastEmitElapsedRealtimeNanos = elapsedRealtimeNanos
        onSnapshot(
            PhoneMotionSensorSnapshot(
                timestampMs = System.currentTimeMillis(),
                elapsedRealtimeNanos = elapsedRealtimeNanos,
                usesRotationVector = orientationSensorType == Sensor.TYPE_ROTATION_VECTOR,
                deviceTopAzimuthDegrees = deviceTopAzimuthDegrees,
                pitchDegrees = pitchDegrees,
                rollDegrees = rollDegrees,
                accelerometer = accelerometerValues.toAxisValues(hasAccelerometer),
                magneticField = magneticFieldValues.toAxisValues(hasMagneticField),
                gyroscope = gyroscopeValues.toAxisValues(hasGyroscope),
            ),
        )
    }

    private fun resetReadings() {
        orientationSensorType = null
        hasAccelerometer = false
        hasMagneticField = false
        hasGyroscope = false
        accelerometerValues.fill(0f)
        magneticFieldValues.fill(0f)
        gyroscopeValues.fill(0f)
        deviceTopAzimuthDegrees = null
        pitchDegrees = null
        rollDegrees = null
        lastEmitElapsedRealtimeNanos = 0L
    }
}
