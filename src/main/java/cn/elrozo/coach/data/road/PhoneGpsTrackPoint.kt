package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/** 手机 GPS 行驶轨迹点。 */
data class PhoneGpsTrackPoint(
    val latitude: Double,
    val longitude: Double,
    @SerializedName("bearing_deg")
    val bearingDegrees: Double? = null,
    @SerializedName("speed_mps")
    val speedMetersPerSecond: Double? = null,
    @SerializedName("time_ms")
    val timeMs: Long,
    val sequence: Int
)
