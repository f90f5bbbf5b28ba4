/*
 * Immutable events for a voice route: step events carry a step id and order, request events carry
 * an utterance, and finish and failure events carry ids.
 */
package cn.elrozo.coach.road

/**
 * Being sealed, a `when` over these events can be exhaustive without an else branch.
 */
sealed interface PhoneGpsVoiceRouteEvent {
    data class RouteStepAdvanced(
        val routeStepId: String,
        val order: Int
    ) : PhoneGpsVoiceRouteEvent

    data class SilentStepReached(
        val routeStepId: String,
        val order: Int
    ) : PhoneGpsVoiceRouteEvent

    data class VoiceRequested(
        val utterance: PhoneGpsVoiceUtterance
    ) : PhoneGpsVoiceRouteEvent

    /**
     * Has the same shape as VoiceRequested, so handlers must tell the two apart by type.
     */
    data class ManualVoiceRequested(
        val utterance: PhoneGpsVoiceUtterance
    ) : PhoneGpsVoiceRouteEvent

    data class ManualFinishRequested(
        val utterance: PhoneGpsVoiceUtterance
    ) : PhoneGpsVoiceRouteEvent

    data class VoiceRouteFinished(
        val sessionId: String
    ) : PhoneGpsVoiceRouteEvent

    data class VoicePlaybackFailed(
        val utteranceId: String,
        val automatic: Boolean,
        val reason: String
    ) : PhoneGpsVoiceRouteEvent
}
