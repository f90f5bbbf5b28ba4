/*
 * Settings read by LocationEngine.start to choose providers, update rate and which raw GNSS
 * streams to register.
 */
package cn.elrozo.coach.location

data class LocationEngineOptions(
    val foregroundService: Boolean = false,
    val intervalMs: Long = 1_000L,
    val minDistanceM: Float = 0f,
    val allowNetwork: Boolean = false,
    val rawMeasurements: Boolean = false,
    val navigationMessages: Boolean = false,
)
