/*
 * Records one satellite reading: visible and used counts plus signal strengths in dB-Hz.
 */
package cn.elrozo.coach.location

data class PhoneGpsDiagnosticsSnapshot(
    val observedElapsedRealtimeNanos: Long,
    val visibleSatellites: Int,
    val usedSatellites: Int,
    val maxCn0DbHz: Float?,
    val meanCn0DbHz: Float?,
    val top4Cn0DbHz: Float?,
)
