/*
 * Three icon choices for capture controls: play, pause and stop.
 */
package cn.elrozo.coach.ui.main

internal enum class Km3CaptureIcon {
    PLAY,
    PAUSE,
    STOP,
}
