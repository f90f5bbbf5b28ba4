/*
 * Describes one RTCM message type's count, base station, satellites and observation counts.
 */
package cn.elrozo.coach.location

data class RtkRtcmMessageStatus(
    val messageId: Int,
    val messageCount: Long,
    val baseStationId: Int,
    val satellites: Int,
    val observationCounts: List<Int>
)
