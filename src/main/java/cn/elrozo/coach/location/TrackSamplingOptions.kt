/*
 * Groups the tunable limits for sampling track points, such as rate, stationary distance, data
 * freshness windows, accuracy and satellite thresholds and jump size, and checks some of them when
 * an instance is created.
 */
package cn.elrozo.coach.location

data class TrackSamplingOptions(
    val maxSamplesPerSecond: Double = 1.0,
    val stationaryDistanceMeters: Double = 0.3,
    val gstFreshnessMs: Long = 2000,
    val rmcFreshnessMs: Long = 2000,
    val gsaFreshnessMs: Long = 2000,
    val satelliteFreshnessMs: Long = 5000,
    val maxFloatCorrectionAgeSeconds: Double = 5.0,
    val maxFloatHorizontalAccuracyMeters: Double = 1.0,
    val maxFloatHdop: Double = 1.5,
    val requiredRtkEpochs: Int = 3,
    val sampleFreshnessMs: Long = 3000,
    val maxGpsAccuracyMeters: Double = 10.0,
    val minGpsSatellitesUsed: Int = 8,
    val minGpsTop4Cn0DbHz: Double = 30.0,
    val maxTrackJumpMeters: Double = 100.0,
) {
    /**
     * Only these four values are checked, and require throws IllegalArgumentException on failure;
     * for example, maxSamplesPerSecond = 0.0 or requiredRtkEpochs = 0 fails, while
     * stationaryDistanceMeters = 0.0 passes.
     */
    init {
        require(maxSamplesPerSecond > 0)
        require(stationaryDistanceMeters >= 0)
        require(requiredRtkEpochs > 0)
        require(maxTrackJumpMeters > 0)
    }
}
