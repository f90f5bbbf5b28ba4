package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/** 手机 GPS 模式使用事件。 */
data class PhoneGpsUsageEvent(
    @SerializedName("usage_event_id")
    val usageEventId: String,
    @SerializedName("route_uuid")
    val routeUuid: String,
    @SerializedName("route_version")
    val routeVersion: Int,
    @SerializedName("route_sha256")
    val routeSha256: String,
    @SerializedName("started_at_ms")
    val startedAtMs: Long
)
