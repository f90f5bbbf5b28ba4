/*
 * Immutable snapshot of a phone GPS voice route session: status, route identity, step progress,
 * latest GPS reading and pending utterance ids; the defaults describe an EMPTY session.
 */
package cn.elrozo.coach.road

import cn.elrozo.coach.location.PhoneGpsMeasurement

data class PhoneGpsVoiceRouteState(
    val status: PhoneGpsVoiceSessionStatus = PhoneGpsVoiceSessionStatus.EMPTY,
    val sessionId: String = "",
    val routeUuid: String = "",
    val routeVersion: Int = 0,
    val nextRouteStepId: String? = null,
    val nextOrder: Int? = null,
    val completedRouteStepIds: Set<String> = emptySet(),
    val activeProjectId: String? = null,
    val latestMeasurement: PhoneGpsMeasurement? = null,
    val gpsUnavailableReason: String = "",
    val pendingAutomaticUtteranceId: String? = null,
    val pendingFinishUtteranceId: String? = null,
    val message: String = "",
) {
    /**
     * True for RUNNING or WAITING_GPS, so a session that is waiting for GPS still counts as
     * running.
     */
    val running: Boolean
        get() = status in setOf(
            PhoneGpsVoiceSessionStatus.RUNNING,
            PhoneGpsVoiceSessionStatus.WAITING_GPS,
        )
}
