/*
 * Lists the lifecycle states a phone GPS voice session can be in.
 */
package cn.elrozo.coach.road

enum class PhoneGpsVoiceSessionStatus {
    EMPTY,
    READY,
    RUNNING,
    WAITING_GPS,
    PAUSED,
    SPEECH_ERROR,
    FINISHED,
    ABORTED,
    DESTROYED,
}
