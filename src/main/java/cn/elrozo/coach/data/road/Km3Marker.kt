/*
 * Holds one marker record that Gson reads and writes under snake_case keys; every field after
 * createdAtMs is optional and defaults to null, and pressTimeMs and targetElapsedRealtimeNanos use
 * different units, milliseconds and nanoseconds.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class Km3Marker(
    @SerializedName("marker_id")
    val markerId: String,
    val ordinal: Long,
    val origin: Km3MarkerOrigin,
    @SerializedName("created_at_ms")
    val createdAtMs: Long,
    @SerializedName("press_time_ms")
    val pressTimeMs: Long? = null,
    @SerializedName("target_elapsed_realtime_nanos")
    val targetElapsedRealtimeNanos: Long? = null,
    @SerializedName("track_ref")
    val trackRef: Km3TrackRef? = null,
    @SerializedName("source_mode")
    val sourceMode: Km3SourceMode? = null,
    val quality: Km3TrackQuality? = null,
    @SerializedName("road_context")
    val roadContext: Km3MarkerRoadContext? = null,
)
