/*
 * Describes one event in an exam session. Each event carries a timestamp and a sequence, and it
 * ties them to a session and a route version. Optional measurement, step and utterance ids and
 * free-text detail are attached, and the JSON keys are snake_case.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class PhoneGpsExamLogEntry(
    @SerializedName("recorded_at_ms")
    val recordedAtMs: Long,
    val sequence: Long,
    @SerializedName("session_id")
    val sessionId: String,
    @SerializedName("route_uuid")
    val routeUuid: String,
    @SerializedName("route_version")
    val routeVersion: Int,
    val type: String,
    @SerializedName("measurement_id")
    val measurementId: String? = null,
    @SerializedName("route_step_id")
    val routeStepId: String? = null,
    @SerializedName("utterance_id")
    val utteranceId: String? = null,
    val detail: String = "",
)
