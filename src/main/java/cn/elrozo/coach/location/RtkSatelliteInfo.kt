/*
 * One satellite's sky position, signal strength and use in the fix.
 */
package cn.elrozo.coach.location

data class RtkSatelliteInfo(
    val prn: Int,
    val constellation: String,
    val elevation: Double?,
    val azimuth: Double?,
    val snr: Double?,
    val usedInFix: Boolean,
)
