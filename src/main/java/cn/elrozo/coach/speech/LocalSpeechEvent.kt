/*
 * Playback events, each carrying the id of the utterance it concerns; Error also carries a reason.
 */
package cn.elrozo.coach.speech

sealed interface LocalSpeechEvent {
    val utteranceId: String
    data class Started(override val utteranceId: String) : LocalSpeechEvent
    data class Completed(override val utteranceId: String) : LocalSpeechEvent
    data class Error(override val utteranceId: String, val reason: String) : LocalSpeechEvent
}
