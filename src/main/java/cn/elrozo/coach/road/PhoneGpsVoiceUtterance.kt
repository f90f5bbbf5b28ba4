/*
 * One utterance of a session, holding its id, source kind, text and an optional route step.
 */
package cn.elrozo.coach.road

data class PhoneGpsVoiceUtterance(
    val sessionId: String,
    val utteranceId: String,
    val sourceType: PhoneGpsVoiceSourceType,
    val routeStepId: String?,
    val text: String,
)
