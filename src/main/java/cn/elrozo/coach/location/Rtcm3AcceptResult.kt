package cn.elrozo.coach.location

/** RTCM3 组帧结果：合法帧的原始字节，以及丢弃的坏帧数。 */
data class Rtcm3AcceptResult(
    val frames: List<ByteArray>,
    val invalidFrames: Int,
)
