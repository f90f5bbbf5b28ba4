/*
 * Playback commands that a speech module accepts through control.
 */
package cn.elrozo.coach.speech

enum class LocalSpeechCommand {
    PAUSE, RESUME, STOP
}
