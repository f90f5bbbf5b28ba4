package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * A single phone GPS location measurement.
 */
data class PhoneGpsLocationFact(
    @SerializedName("measurement_id") val measurementId: String,
    val latitude: Double,
    val longitude: Double,
    @SerializedName("accuracy_m") val accuracyMeters: Double,
    @SerializedName("altitude_m") val altitudeMeters: Double? = null,
    @SerializedName("speed_mps") val speedMetersPerSecond: Double? = null,
    @SerializedName("bearing_deg") val bearingDegrees: Double? = null,
    @SerializedName("time_ms") val timeMs: Long,
    @SerializedName("elapsed_realtime_nanos") val elapsedRealtimeNanos: Long,
)
