/*
 * Labels which of four kinds of source an utterance comes from.
 */
package cn.elrozo.coach.road

enum class PhoneGpsVoiceSourceType {
    AUTOMATIC,
    MANUAL_PROJECT,
    MANUAL_FINISH,
    LIGHTING,
}
