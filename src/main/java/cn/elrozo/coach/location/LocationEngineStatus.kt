/*
 * Immutable record of the location engine's state: a status message, provider, service and
 * permission flags, visible and used satellite counts, and nullable C/N0 signal figures in dB-Hz.
 */
package cn.elrozo.coach.location

data class LocationEngineStatus(
    val message: String,
    val provider: String,
    val providerEnabled: Boolean,
    val networkProviderEnabled: Boolean,
    val foregroundService: Boolean,
    val backgroundPermission: Boolean,
    val visibleSatellites: Int,
    val usedSatellites: Int,
    val maxCn0DbHz: Float?,
    val meanCn0DbHz: Float?,
    val top4Cn0DbHz: Float?,
)
