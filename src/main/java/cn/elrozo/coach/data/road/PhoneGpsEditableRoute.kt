/*
 * Maps an editable route to snake_case JSON keys, nesting its track points, steps and voice
 * templates.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * A route built with only required fields has empty lists, no continuation source, no server id
 * and server version 0.
 */
data class PhoneGpsEditableRoute(
    @SerializedName("route_uuid") val routeUuid: String,
    @SerializedName("field_id") val fieldId: Long,
    val name: String,
    @SerializedName("track_path") val trackPath: List<PhoneGpsTrackPoint> = emptyList(),
    @SerializedName("route_steps") val routeSteps: List<PhoneGpsRouteStep> = emptyList(),
    @SerializedName("voice_templates") val voiceTemplates: List<PhoneGpsEditableVoiceTemplate> = emptyList(),
    @SerializedName("continuation_source") val continuationSource: PhoneGpsContinuationSource? = null,
    @SerializedName("created_at_ms") val createdAtMs: Long,
    @SerializedName("updated_at_ms") val updatedAtMs: Long,
    @SerializedName("server_id") val serverId: Long? = null,
    @SerializedName("server_version") val serverVersion: Int = 0,
    @SerializedName("server_status") val serverStatus: String? = null,
)
