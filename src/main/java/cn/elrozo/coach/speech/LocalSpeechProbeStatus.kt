/*
 * Possible probe outcomes; only READY makes a capability's ready flag true.
 */
package cn.elrozo.coach.speech

enum class LocalSpeechProbeStatus {
    CHECKING, READY, ENGINE_MISSING, CHINESE_UNAVAILABLE, OFFLINE_VOICE_UNAVAILABLE, SYNTHESIS_ERROR
}
