/*
 * Defines the closed set of inputs for a phone-GPS voice route: loading a route, starting a
 * session, GPS fixes or their loss, user controls, speech callbacks and teardown. Because the
 * interface is sealed, a `when` over it can be exhaustive without an else branch.
 */
package cn.elrozo.coach.road

import cn.elrozo.coach.location.PhoneGpsMeasurement

sealed interface PhoneGpsVoiceRouteInput {
    data class LoadRoute(val route: PinnedPhoneGpsRoute) : PhoneGpsVoiceRouteInput

    data class Start(val sessionId: String) : PhoneGpsVoiceRouteInput

    data class GpsAvailable(val measurement: PhoneGpsMeasurement) : PhoneGpsVoiceRouteInput

    data class GpsUnavailable(val reason: String) : PhoneGpsVoiceRouteInput

    /**
     * Inputs without a payload are data objects, so each is a single instance whose toString is
     * its name.
     */
    data object ManualFinish : PhoneGpsVoiceRouteInput

    data object Pause : PhoneGpsVoiceRouteInput

    data object Resume : PhoneGpsVoiceRouteInput

    data object Abort : PhoneGpsVoiceRouteInput

    /**
     * Each speech event carries the id of the utterance it reports on.
     */
    data class SpeechStarted(val utteranceId: String) : PhoneGpsVoiceRouteInput

    data class SpeechCompleted(val utteranceId: String) : PhoneGpsVoiceRouteInput

    data class SpeechError(val utteranceId: String, val reason: String) : PhoneGpsVoiceRouteInput

    data class ManualProject(val logicalProjectId: String) : PhoneGpsVoiceRouteInput

    data object Destroy : PhoneGpsVoiceRouteInput
}
