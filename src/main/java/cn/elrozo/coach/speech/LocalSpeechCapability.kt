/*
 * Reports what the device speech probe found; the defaults describe a probe that is still running.
 */
package cn.elrozo.coach.speech

data class LocalSpeechCapability(
    val status: LocalSpeechProbeStatus = LocalSpeechProbeStatus.CHECKING,
    val enginePackage: String = "",
    val engineVersion: String = "",
    val voiceName: String = "",
    val availableVoiceNames: List<String> = emptyList(),
    val localeTag: String = "",
    val message: String = "正在检测本机中文离线语音"
) {
    /**
     * True only for READY; CHECKING and every failure status give false.
     */
    val ready: Boolean get() = status == LocalSpeechProbeStatus.READY
}
