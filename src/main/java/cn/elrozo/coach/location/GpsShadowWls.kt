/*
 * Provides the GPS math for positioning. It decodes broadcast ephemerides and ionospheric
 * coefficients from L1 C/A navigation subframes, computes satellite position, velocity and clock
 * from those ephemerides, and applies the broadcast ionospheric delay model using
 * receiver-relative azimuth and elevation. It also forms dual-frequency ionosphere-free
 * pseudoranges, converts between geodetic and ECEF coordinates, and solves 4x4 linear systems. The
 * ephemeris companion keeps subframes 1-3 per satellite in one shared map across calls, so
 * subframes must be fed through decode until all three agree before satelliteState can be used.
 * satelliteTopocentricAngles supplies the angles and decodeGpsL1CaIonosphericParameters supplies
 * the coefficients that klobucharCorrectionMeters needs.
 */
package cn.elrozo.coach.location

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

private const val ADR_STATE_CYCLE_SLIP = 4
private const val ADR_STATE_RESET = 2
private const val ADR_STATE_VALID = 1
private const val CONSTELLATION_GPS = 1
/**
 * Day, half-week and week lengths are used to wrap times of week and times of day into their valid
 * ranges.
 */
private const val GPS_DAY_SECONDS = 86400.0
private const val GPS_EARTH_ROTATION_RATE_RAD_PER_SECOND = 7.2921151467e-05
private const val GPS_GRAVITATIONAL_CONSTANT = 3.986005E14
private const val GPS_HALF_WEEK_SECONDS = 302400.0
private const val GPS_L1CA_IONOSPHERIC_UTC_PAGE_ID = 56

private const val GPS_L1CA_LNAV_DATA_ID = 1

private const val GPS_L1CA_SUBFRAME_BYTES = 40
/**
 * Multiplied by eccentricity, sqrt(A) in sqrt(m) and sin(E), this gives the relativistic clock
 * term in seconds.
 */
private const val GPS_RELATIVISTIC_CORRECTION_SECONDS_PER_SQRT_METER = -4.442807633e-10
private const val GPS_WEEK_NANOS = 6.048E14
private const val GPS_WEEK_SECONDS = 604800.0
private const val HATCH_SMOOTHING_WINDOW = 100
private const val IONOSPHERE_FREE_FREQUENCY_BUCKET = "L1L5_IF"
private const val IONOSPHERE_NIGHT_DELAY_SECONDS = 5e-09
/**
 * Just under pi/2. The cosine series in the ionosphere model is used only inside this phase
 * window.
 */
private const val IONOSPHERE_PHASE_LIMIT_RADIANS = 1.57
private const val L1_FREQUENCY_BUCKET = "L1/E1/B1"
private const val L5_FREQUENCY_BUCKET = "L5/E5/B2"
private const val MAX_GPS_PSEUDORANGE_METERS = 5E07
private const val MIN_GPS_PSEUDORANGE_METERS = 1E07
private const val MIN_IONOSPHERE_PERIOD_SECONDS = 72000.0

// Minimum C/N0 (dB-Hz) for a usable pseudorange.
private const val MIN_PSEUDORANGE_CN0 = 20.0
private const val MIN_TROPOSPHERE_ELEVATION_RADIANS = 0.08726646259971647 // 5 degrees
private const val MIN_WLS_SATELLITES = 4
private const val OTHER_FREQUENCY_BUCKET = "other"
/**
 * Half-width of the central difference used for satellite velocity and clock drift, so the total
 * baseline is 1 s.
 */
private const val SATELLITE_VELOCITY_STEP_SECONDS = 0.5
private const val SPEED_OF_LIGHT_METERS_PER_SECOND = 2.99792458E08
private const val STATE_CODE_LOCK = 1
private const val STATE_MSEC_AMBIGUOUS = 16
private const val STATE_TIME_READY_MASK = 62088
private const val STATUS_PARITY_PASSED = 1
private const val STATUS_PARITY_REBUILT = 2
private const val TYPE_GPS_L1CA = 257
private const val UNKNOWN_FREQUENCY_BUCKET = "unknown"
private const val WGS84_A = 6.378137E06
private const val WGS84_E2 = 0.0066943799901413165
private const val WGS84_F = 0.0033528106647474805
private const val WLS_CONVERGENCE_METERS = 0.001
private const val WLS_MAX_ITERATIONS = 8

// Zenith tropospheric delay, in meters.
private const val ZENITH_TROPOSPHERE_DELAY_METERS = 2.3

/**
 * Input is in degrees and meters. For example, latitude 0, longitude 0, altitude 0 gives (6378137,
 * 0, 0), which is the equatorial radius on the x axis.
 */
fun gpsShadowLlaToEcef(latitude: Double, longitude: Double, altitude: Double): DoubleArray {
    val latitudeRadians = latitude * PI / 180.0
    val longitudeRadians = longitude * PI / 180.0
    val sinLatitude = sin(latitudeRadians)
    val cosLatitude = cos(latitudeRadians)
    // Prime-vertical radius of curvature. It grows from WGS84_A at the equator toward the poles as
    // sin(latitude) rises.
    val prime = WGS84_A / sqrt(1.0 - WGS84_E2 * sinLatitude * sinLatitude)
    return doubleArrayOf(
        (prime + altitude) * cosLatitude * cos(longitudeRadians),
        (prime + altitude) * cosLatitude * sin(longitudeRadians),
        (prime * (1.0 - WGS84_E2) + altitude) * sinLatitude
    )
}

/**
 * Replaces each GPS satellite that has both an L1 and an L5 entry with one ionosphere-free entry.
 * Non-GPS entries and unpaired GPS entries pass through unchanged.
 */
internal fun ionosphereFreeGpsMeasurements(raw: List<GpsShadowUsableMeasurement>): List<GpsShadowUsableMeasurement> {
    val removePairIndices = mutableSetOf<Int>()
    val iflc = raw
        .withIndex()
        .filter { it.value.measurement.constellationType == CONSTELLATION_GPS }
        .groupBy { it.value.measurement.svid }
        .mapNotNull { (_, sats) ->
            val l1Entry = sats.find { it.value.frequencyBucket == L1_FREQUENCY_BUCKET }
            val l5Entry = sats.find { it.value.frequencyBucket == L5_FREQUENCY_BUCKET }
            val f1 = l1Entry?.value?.measurement?.carrierFrequencyHz
            val f5 = l5Entry?.value?.measurement?.carrierFrequencyHz
            // A satellite is paired only when both buckets exist and both carry a carrier
            // frequency. find takes the first entry of each bucket, so any extra entries of that
            // satellite are kept as they are.
            if (l1Entry == null || l5Entry == null || f1 == null || f5 == null) return@mapNotNull null
            val den = f1 * f1 - f5 * f5
            if (den == 0.0) return@mapNotNull null
            // With f1 = 1575.42 MHz and f5 = 1176.45 MHz, f1²/f5² is about 1.793, so cp1 is about
            // 2.261 and cp5 is about -1.261. The two always sum to 1.
            val cp1 = f1 * f1 / den
            val cp5 = -(f5 * f5) / den
            // Weight is treated as 1/sigma², so each standard deviation is recovered and scaled by
            // its coefficient. hypot ignores the negative sign of cp5.
            val l1Std = sqrt(1.0 / l1Entry.value.weight) * cp1
            val l5Std = cp5 * sqrt(1.0 / l5Entry.value.weight)
            val sigma = hypot(l1Std, l5Std)
            // Both source indices are recorded so that the original L1 and L5 entries are dropped
            // from the output.
            removePairIndices += l1Entry.index
            removePairIndices += l5Entry.index
            // The combined entry copies every other field from the L1 entry. It takes the weaker
            // C/N0, the shorter Hatch window, and counts as smoothed only if both inputs were
            // smoothed.
            l1Entry.value.copy(
                observedPseudorangeMeters = cp1 * l1Entry.value.observedPseudorangeMeters + l5Entry.value.observedPseudorangeMeters * cp5,
                weight = if (sigma > 0.0) 1.0 / (sigma * sigma) else l1Entry.value.weight,
                frequencyBucket = IONOSPHERE_FREE_FREQUENCY_BUCKET,
                cn0DbHz = min(l1Entry.value.cn0DbHz, l5Entry.value.cn0DbHz),
                hatchSmoothed = l1Entry.value.hatchSmoothed && l5Entry.value.hatchSmoothed,
                hatchWindowCount = min(l1Entry.value.hatchWindowCount, l5Entry.value.hatchWindowCount)
            )
        }

    // Output order is the surviving raw entries in their original order, followed by the combined
    // entries grouped by satellite.
    return raw.filterIndexed { index, _ -> index !in removePairIndices } + iflc
}

internal fun decodeGpsL1CaIonosphericParameters(
    messageType: Int,
    submessageId: Int,
    status: Int,
    data: IntArray
): GpsShadowIonosphericParameters? {
    // Only subframe 4 can hold the ionospheric/UTC page, so other subframes are rejected before
    // any decoding.
    if (submessageId != 4) return null
    val subframe = GpsL1CaSubframe.decode(messageType, submessageId, status, data) ?: return null
    // The data ID and page ID fields in the page header are checked against LNAV and the
    // ionospheric/UTC page. Any other page of subframe 4 yields null.
    val dataId = subframe.unsigned(61, 2).toInt()
    val pageId = subframe.unsigned(63, 6).toInt()
    if (dataId != GPS_L1CA_LNAV_DATA_ID || pageId != GPS_L1CA_IONOSPHERIC_UTC_PAGE_ID) return null
    // Each raw signed 8-bit field is scaled by its power of two. Alpha terms come out in seconds
    // and per-semicircle powers, and beta terms in seconds.
    return GpsShadowIonosphericParameters(
        alphaSeconds = doubleArrayOf(
            subframe.signed(69, 8) * pow2(-30),
            subframe.signed(77, 8) * pow2(-27),
            subframe.signed(91, 8) * pow2(-24),
            subframe.signed(99, 8) * pow2(-24)
        ),
        betaSeconds = doubleArrayOf(
            subframe.signed(107, 8) * pow2(11),
            subframe.signed(121, 8) * pow2(14),
            subframe.signed(129, 8) * pow2(16),
            subframe.signed(137, 8) * pow2(16)
        )
    )
}

/**
 * Gauss-Jordan elimination with partial pivoting for exactly four unknowns. Returns null when the
 * system is singular or nearly so.
 */
internal fun solveLinearSystem(matrix: Array<DoubleArray>, vector: DoubleArray): DoubleArray? {
    // Each row is copied and widened to five columns with the right-hand side in the last one. The
    // caller's matrix is left untouched.
    val augmented = Array(matrix.size) { row -> matrix[row].copyOf(5).also { it[4] = vector[row] } }
    for (pivot in 0 until 4) {
        var bestRow = pivot
        // Picks the remaining row with the largest magnitude in the pivot column to limit
        // round-off.
        for (row in pivot + 1 until 4) {
            if (abs(augmented[row][pivot]) > abs(augmented[bestRow][pivot])) bestRow = row
        }
        // A best pivot below 1e-12 means the columns are nearly dependent, for example too few
        // distinct satellite directions, and no solution is returned.
        if (abs(augmented[bestRow][pivot]) < 1.0e-12) return null
        if (bestRow != pivot) {
            val row = augmented[pivot]
            augmented[pivot] = augmented[bestRow]
            augmented[bestRow] = row
        }
        val divisor = augmented[pivot][pivot]
        // The pivot row is normalized first so that the pivot becomes 1 and the elimination
        // factors equal the column entries.
        for (column in pivot until 5) augmented[pivot][column] /= divisor
        // Eliminates above and below the pivot, so after four passes the left block is the
        // identity and column four holds the solution.
        for (row in 0 until 4) {
            if (row == pivot) continue
            val factor = augmented[row][pivot]
            for (column in pivot until 5) augmented[row][column] -= factor * augmented[pivot][column]
        }
    }
    return DoubleArray(4) { augmented[it][4] }
}

/**
 * Closed-form approximation through an auxiliary angle theta, with no iteration. Returns latitude
 * and longitude in degrees and height in meters.
 */
internal fun ecefToLla(ecef: DoubleArray): DoubleArray {
    val x = ecef[0]
    val y = ecef[1]
    val z = ecef[2]
    val p = hypot(x, y)
    val b = WGS84_A * (1.0 - WGS84_F)
    val ep2 = (WGS84_A * WGS84_A - b * b) / (b * b)
    // theta is the parametric latitude estimate. It lets the next step correct the geocentric
    // angle toward the geodetic latitude in one step.
    val theta = atan2(WGS84_A * z, b * p)
    val latitudeRadians = atan2(
        z + ep2 * b * sin(theta).pow(3),
        p - (WGS84_A * WGS84_A - b * b) / WGS84_A * cos(theta).pow(3)
    )
    val longitudeRadians = atan2(y, x)
    val sinLatitude = sin(latitudeRadians)
    val prime = WGS84_A / sqrt(1.0 - WGS84_E2 * sinLatitude * sinLatitude)
    // Height is the horizontal distance projected along the normal, minus the prime-vertical
    // radius at the solved latitude.
    return doubleArrayOf(
        latitudeRadians * 180.0 / PI,
        longitudeRadians * 180.0 / PI,
        p / cos(latitudeRadians) - prime
    )
}

/**
 * For example, pow2(-5) is 0.03125 and pow2(4) is 16.
 */
internal fun pow2(exponent: Int): Double = 2.0.pow(exponent)

/**
 * Uses only the first three components, so longer arrays are treated as 3-vectors.
 */
internal fun dot(a: DoubleArray, b: DoubleArray): Double =
    a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

/**
 * Returns the unit vector pointing from the satellite toward the receiver. Returns null when the
 * two points coincide.
 */
internal fun lineOfSight(receiverEcefMeters: DoubleArray, satelliteEcefMeters: DoubleArray): DoubleArray? {
    val dx = receiverEcefMeters[0] - satelliteEcefMeters[0]
    val dy = receiverEcefMeters[1] - satelliteEcefMeters[1]
    val dz = receiverEcefMeters[2] - satelliteEcefMeters[2]
    val range = sqrt(dx * dx + dy * dy + dz * dz)
    if (range <= 0.0) return null
    return doubleArrayOf(dx / range, dy / range, dz / range)
}

/**
 * Rotates the receiver-to-satellite vector into local east, north and up at the receiver's
 * geodetic latitude and longitude.
 */
internal fun satelliteTopocentricAngles(receiverEcefMeters: DoubleArray, satelliteEcefMeters: DoubleArray): GpsShadowTopocentricAngles {
    val receiverLla = ecefToLla(receiverEcefMeters)
    val latitude = receiverLla[0] * PI / 180.0
    val longitude = receiverLla[1] * PI / 180.0
    val dx = satelliteEcefMeters[0] - receiverEcefMeters[0]
    val dy = satelliteEcefMeters[1] - receiverEcefMeters[1]
    val dz = satelliteEcefMeters[2] - receiverEcefMeters[2]
    val east = -sin(longitude) * dx + cos(longitude) * dy
    val north = -sin(latitude) * cos(longitude) * dx -
        sin(latitude) * sin(longitude) * dy +
        cos(latitude) * dz
    val up = cos(latitude) * cos(longitude) * dx +
        cos(latitude) * sin(longitude) * dy +
        sin(latitude) * dz
    // atan2 yields values in (-pi, pi]. Adding 2pi to negative values gives an azimuth in [0, 2pi)
    // measured clockwise from north.
    var azimuth = atan2(east, north)
    if (azimuth < 0.0) azimuth += 2.0 * PI
    // Latitude and longitude in radians are returned as well because the ionosphere model needs
    // them together with the angles.
    return GpsShadowTopocentricAngles(
        latitudeRadians = latitude,
        longitudeRadians = longitude,
        azimuthRadians = azimuth,
        elevationRadians = atan2(up, hypot(east, north))
    )
}

/**
 * Broadcast ionospheric delay for one line of sight. All angles are converted to semicircles and
 * the time is GPS seconds. The result is in meters.
 */
internal fun klobucharCorrectionMeters(
    topocentric: GpsShadowTopocentricAngles,
    gpsTimeSeconds: Double,
    parameters: GpsShadowIonosphericParameters
): Double {
    // Negative elevations are clamped to 0 and the result is in semicircles. A satellite at zenith
    // gives 0.5.
    val elevation = topocentric.elevationRadians.coerceIn(0.0, PI * 0.5) / PI
    val latitude = topocentric.latitudeRadians / PI
    val longitude = topocentric.longitudeRadians / PI
    // Earth-centred angle to the pierce point. At zenith it is 0.0137/0.61 - 0.022, about 0.00046.
    // At the horizon it is 0.0137/0.11 - 0.022, about 0.1025.
    val psi = 0.0137 / (elevation + 0.11) - 0.022
    // The pierce-point latitude is clamped to ±0.416 semicircles, which keeps cos(phi*pi) away
    // from zero in the next step.
    val phi = (latitude + psi * cos(topocentric.azimuthRadians)).coerceIn(-0.416, 0.416)
    val lambda = longitude + psi * sin(topocentric.azimuthRadians) / cos(phi * PI)
    val geomagneticLatitude = phi + 0.064 * cos((lambda - 1.617) * PI)
    // Adds 43200 s per semicircle of longitude to GPS time and wraps the sum into 0..86400 s of
    // local day.
    val localTime = gpsDaySeconds(43_200.0 * lambda + gpsTimeSeconds)

    // A negative amplitude is clamped to 0, and the period is never shorter than 72000 s.
    val amplitude = polynomial(parameters.alphaSeconds, geomagneticLatitude).coerceAtLeast(0.0)
    val period = polynomial(parameters.betaSeconds, geomagneticLatitude).coerceAtLeast(MIN_IONOSPHERE_PERIOD_SECONDS)
    // Phase is zero at 50400 s of local time, which is where the daytime term peaks.
    val phase = 2.0 * PI * (localTime - 50_400.0) / period
    // Slant factor. At zenith it is 1 + 16 × 0.03³, about 1.0004. At the horizon it is 1 + 16 ×
    // 0.53³, about 3.38.
    val obliquity = 1.0 + 16.0 * (0.53 - elevation).pow(3)
    val delaySeconds = obliquity *
        if (abs(phase) < IONOSPHERE_PHASE_LIMIT_RADIANS) {
            IONOSPHERE_NIGHT_DELAY_SECONDS +
                amplitude * (1.0 - phase * phase / 2.0 + phase.pow(4) / 24.0)
        } else {
            IONOSPHERE_NIGHT_DELAY_SECONDS
        }
    // Seconds are converted to meters. The 5 ns night delay at zenith alone is about 1.5 m.
    return delaySeconds * SPEED_OF_LIGHT_METERS_PER_SECOND
}

/**
 * Evaluates c0 + c1·x + c2·x² + … in ascending powers. An empty coefficient array gives 0.
 */
private fun polynomial(coefficients: DoubleArray, x: Double): Double {
    var power = 1.0
    var value = 0.0
    for (coefficient in coefficients) {
        value += coefficient * power
        power *= x
    }
    return value
}

/**
 * A carrier of 1575.42 MHz falls in the L1 bucket and 1176.45 MHz in the L5 bucket. A null
 * frequency gives "unknown" and anything else gives "other".
 */
internal fun frequencyBucket(carrierFrequencyHz: Double?): String {
    if (carrierFrequencyHz == null) return UNKNOWN_FREQUENCY_BUCKET
    val mhz = carrierFrequencyHz / 1_000_000.0
    return when {
        mhz in 1550.0..1615.0 -> L1_FREQUENCY_BUCKET
        mhz in 1160.0..1210.0 -> L5_FREQUENCY_BUCKET
        else -> OTHER_FREQUENCY_BUCKET
    }
}

/**
 * Wraps the difference into ±half a week so that week rollover does not create huge offsets. For
 * example, time 10 s against reference 604790 s gives -604780, which wraps to +20 s.
 */
internal fun gpsTimeDeltaSeconds(timeSeconds: Double, referenceSeconds: Double): Double {
    var delta = timeSeconds - referenceSeconds
    if (delta > GPS_HALF_WEEK_SECONDS) delta -= GPS_WEEK_SECONDS
    if (delta < -GPS_HALF_WEEK_SECONDS) delta += GPS_WEEK_SECONDS
    return delta
}

/**
 * One nanosecond of delay is about 0.2998 m of range.
 */
internal fun nanosToMeters(value: Double): Double = value * 1.0e-9 * SPEED_OF_LIGHT_METERS_PER_SECOND

/**
 * For example, 0.5 semicircle is pi/2 radians.
 */
internal fun semicirclesToRadians(value: Double): Double = value * PI

/**
 * Kotlin's % keeps the sign of the dividend, so -100 s gives -100 and is shifted to 86300 s.
 */
private fun gpsDaySeconds(seconds: Double): Double {
    val normalized = seconds % GPS_DAY_SECONDS
    return if (normalized < 0.0) normalized + GPS_DAY_SECONDS else normalized
}

/**
 * One GPS satellite's broadcast orbit and clock from LNAV subframes 1-3, scaled as IS-GPS-200
 * Table 20-I and 20-III give them; angles are in radians, times in seconds of the GPS week.
 */
internal class GpsL1CaBroadcastEphemeris private constructor(
    private val timeOfClockSeconds: Double,
    private val groupDelaySeconds: Double,
    private val clockBiasSeconds: Double,
    private val clockDriftSecondsPerSecond: Double,
    private val clockDriftRateSecondsPerSecondSquared: Double,
    private val timeOfEphemerisSeconds: Double,
    private val sqrtSemiMajorAxis: Double,
    private val eccentricity: Double,
    private val meanAnomalyRadians: Double,
    private val meanMotionDifferenceRadiansPerSecond: Double,
    private val ascendingNodeRadians: Double,
    private val ascendingNodeRateRadiansPerSecond: Double,
    private val inclinationRadians: Double,
    private val inclinationRateRadiansPerSecond: Double,
    private val argumentOfPerigeeRadians: Double,
    private val cuc: Double,
    private val cus: Double,
    private val crc: Double,
    private val crs: Double,
    private val cic: Double,
    private val cis: Double,
) {
    /**
     * Position and clock at the satellite time of transmission. The clock offset first turns the
     * satellite time into GPS time; velocity and clock drift are central differences over
     * +/-SATELLITE_VELOCITY_STEP_SECONDS.
     */
    fun satelliteState(transmitTimeSeconds: Double): GpsShadowSatelliteDebugState {
        // The clock offset is evaluated once, at satellite time, and subtracted to get GPS time.
        // It is not iterated.
        val gpsTime = transmitTimeSeconds - clockCorrectionSeconds(transmitTimeSeconds)
        val before = positionEcefMeters(gpsTime - SATELLITE_VELOCITY_STEP_SECONDS)
        val after = positionEcefMeters(gpsTime + SATELLITE_VELOCITY_STEP_SECONDS)
        // Drift is the central difference of the full clock correction, so it includes the change
        // of the relativistic term.
        val clockDrift = (clockCorrectionSeconds(gpsTime + SATELLITE_VELOCITY_STEP_SECONDS) -
            clockCorrectionSeconds(gpsTime - SATELLITE_VELOCITY_STEP_SECONDS)) / (2.0 * SATELLITE_VELOCITY_STEP_SECONDS)
        return GpsShadowSatelliteDebugState(
            positionEcefMeters = positionEcefMeters(gpsTime),
            satelliteClockCorrectionMeters = clockCorrectionSeconds(gpsTime) * SPEED_OF_LIGHT_METERS_PER_SECOND,
            velocityEcefMetersPerSecond = DoubleArray(3) { (after[it] - before[it]) / (2.0 * SATELLITE_VELOCITY_STEP_SECONDS) },
            satelliteClockDriftMetersPerSecond = clockDrift * SPEED_OF_LIGHT_METERS_PER_SECOND
        )
    }

    /**
     * Mean motion is sqrt(mu/A³) plus the broadcast correction. With sqrt(A) = 5153.7, A is about
     * 2.656e7 m and the mean motion about 1.4586e-4 rad/s, an orbit of roughly 11.97 h.
     */
    private fun eccentricAnomaly(gpsTimeSeconds: Double): Double {
        val semiMajorAxis = sqrtSemiMajorAxis * sqrtSemiMajorAxis
        val meanMotion = sqrt(GPS_GRAVITATIONAL_CONSTANT / (semiMajorAxis * semiMajorAxis * semiMajorAxis)) +
            meanMotionDifferenceRadiansPerSecond
        val meanAnomaly = meanAnomalyRadians + meanMotion * gpsTimeDeltaSeconds(gpsTimeSeconds, timeOfEphemerisSeconds)
        // Kepler's equation M = E - e sin E by fixed-point iteration; GPS orbits are nearly
        // circular, so a handful of steps reach double precision.
        var anomaly = meanAnomaly
        // Ten iterations start from the mean anomaly. Each step shrinks the error by a factor of
        // about e, which is small for GPS orbits.
        repeat(KEPLER_ITERATIONS) { anomaly = meanAnomaly + eccentricity * sin(anomaly) }
        return anomaly
    }

    /**
     * Satellite clock offset (polynomial plus relativistic term, less the L1 group delay) at the
     * given time.
     */
    private fun clockCorrectionSeconds(timeSeconds: Double): Double {
        // dt is measured from the time of clock with week wrap, so a time of clock near the week
        // boundary still gives a small dt.
        val dt = gpsTimeDeltaSeconds(timeSeconds, timeOfClockSeconds)
        // The relativistic term needs the eccentric anomaly at the same instant, so every clock
        // evaluation also solves Kepler's equation.
        val relativistic = GPS_RELATIVISTIC_CORRECTION_SECONDS_PER_SQRT_METER * eccentricity * sqrtSemiMajorAxis *
            sin(eccentricAnomaly(timeSeconds))
        return clockBiasSeconds + clockDriftSecondsPerSecond * dt + clockDriftRateSecondsPerSecondSquared * dt * dt +
            relativistic - groupDelaySeconds
    }

    /**
     * IS-GPS-200 Table 20-IV: Keplerian orbit with harmonic corrections, rotated into ECEF.
     */
    private fun positionEcefMeters(gpsTimeSeconds: Double): DoubleArray {
        // tk is the wrapped time since the time of ephemeris. It drives both the inclination rate
        // and the node drift.
        val tk = gpsTimeDeltaSeconds(gpsTimeSeconds, timeOfEphemerisSeconds)
        val anomaly = eccentricAnomaly(gpsTimeSeconds)
        // atan2 gives the true anomaly in the correct quadrant from the eccentric anomaly.
        val trueAnomaly = atan2(sqrt(1.0 - eccentricity * eccentricity) * sin(anomaly), cos(anomaly) - eccentricity)
        val latitudeArgument = trueAnomaly + argumentOfPerigeeRadians
        val sin2 = sin(2.0 * latitudeArgument)
        val cos2 = cos(2.0 * latitudeArgument)
        val u = latitudeArgument + cus * sin2 + cuc * cos2
        val r = sqrtSemiMajorAxis * sqrtSemiMajorAxis * (1.0 - eccentricity * cos(anomaly)) + crs * sin2 + crc * cos2
        val i = inclinationRadians + cis * sin2 + cic * cos2 + inclinationRateRadiansPerSecond * tk
        // The node rate includes Earth's rotation since the time of ephemeris and since week
        // start. This places the result in the Earth-fixed frame at gpsTimeSeconds.
        val node = ascendingNodeRadians +
            (ascendingNodeRateRadiansPerSecond - GPS_EARTH_ROTATION_RATE_RAD_PER_SECOND) * tk -
            GPS_EARTH_ROTATION_RATE_RAD_PER_SECOND * timeOfEphemerisSeconds
        val x = r * cos(u)
        val y = r * sin(u)
        return doubleArrayOf(
            x * cos(node) - y * cos(i) * sin(node),
            x * sin(node) + y * cos(i) * cos(node),
            y * sin(i)
        )
    }

    /**
     * The pending map is companion state, shared by every decode caller and every satellite for
     * the life of the process.
     */
    companion object {
        private const val KEPLER_ITERATIONS = 10

        // Subframes 1-3 received so far, per satellite, indexed by subframe id - 1.
        private val pending = mutableMapOf<Int, Array<GpsL1CaSubframe?>>()

        /**
         * Keeps subframes 1-3 of each satellite and returns an ephemeris once all three carry the
         * same issue of data (IODE of subframes 2 and 3 equal to the low 8 bits of IODC);
         * otherwise null.
         */
        fun decode(
            messageType: Int,
            svid: Int,
            submessageId: Int,
            status: Int,
            data: IntArray
        ): GpsL1CaBroadcastEphemeris? {
            // Rejects other message types, subframes outside 1..3, data that is not 40 bytes, and
            // any status other than parity passed or parity rebuilt.
            if (messageType != TYPE_GPS_L1CA || submessageId !in 1..3 || data.size != GPS_L1CA_SUBFRAME_BYTES) return null
            if (status != STATUS_PARITY_PASSED && status != STATUS_PARITY_REBUILT) return null
            val subframe = GpsL1CaSubframe.decode(messageType, submessageId, status, data) ?: return null
            // The new subframe overwrites any earlier one with the same id, so the stored set
            // always holds the latest of each subframe.
            val frames = pending.getOrPut(svid) { arrayOfNulls(3) }
            frames[submessageId - 1] = subframe
            // Returns null until subframes 1, 2 and 3 have all been seen for this satellite.
            val first = frames[0] ?: return null
            val second = frames[1] ?: return null
            val third = frames[2] ?: return null
            // The issue of clock is assembled from two fields of subframe 1. Only its low 8 bits
            // are compared with the issues of ephemeris.
            val issueOfClock = first.unsigned(listOf(83 to 2, 211 to 8)).toInt()
            val issueOfEphemeris = second.unsigned(61, 8).toInt()
            // On a mismatch the frames are kept, so the next subframe of the newer issue can
            // complete a consistent set. After a match the frames also stay, so each later
            // subframe can yield a fresh ephemeris.
            if (issueOfEphemeris != third.unsigned(271, 8).toInt() || issueOfEphemeris != (issueOfClock and 0xFF)) return null
            // Times of clock and ephemeris are in 16 s units, so a raw 225 gives 3600 s. Angle
            // fields are in semicircles and are converted to radians.
            return GpsL1CaBroadcastEphemeris(
                timeOfClockSeconds = first.unsigned(219, 16) * pow2(4),
                groupDelaySeconds = first.signed(197, 8) * pow2(-31),
                clockBiasSeconds = first.signed(271, 22) * pow2(-31),
                clockDriftSecondsPerSecond = first.signed(249, 16) * pow2(-43),
                clockDriftRateSecondsPerSecondSquared = first.signed(241, 8) * pow2(-55),
                timeOfEphemerisSeconds = second.unsigned(271, 16) * pow2(4),
                sqrtSemiMajorAxis = second.unsigned(listOf(227 to 8, 241 to 24)) * pow2(-19),
                eccentricity = second.unsigned(listOf(167 to 8, 181 to 24)) * pow2(-33),
                meanAnomalyRadians = semicirclesToRadians(second.signed(listOf(107 to 8, 121 to 24)) * pow2(-31)),
                meanMotionDifferenceRadiansPerSecond = semicirclesToRadians(second.signed(91, 16) * pow2(-43)),
                ascendingNodeRadians = semicirclesToRadians(third.signed(listOf(77 to 8, 91 to 24)) * pow2(-31)),
                ascendingNodeRateRadiansPerSecond = semicirclesToRadians(third.signed(241, 24) * pow2(-43)),
                inclinationRadians = semicirclesToRadians(third.signed(listOf(137 to 8, 151 to 24)) * pow2(-31)),
                inclinationRateRadiansPerSecond = semicirclesToRadians(third.signed(279, 14) * pow2(-43)),
                argumentOfPerigeeRadians = semicirclesToRadians(third.signed(listOf(197 to 8, 211 to 24)) * pow2(-31)),
                cuc = second.signed(151, 16) * pow2(-29),
                cus = second.signed(211, 16) * pow2(-29),
                crc = third.signed(181, 16) * pow2(-5),
                crs = second.signed(69, 16) * pow2(-5),
                cic = third.signed(61, 16) * pow2(-29),
                cis = third.signed(121, 16) * pow2(-29)
            )
        }

        /**
         * Drops stored subframes for every satellite, so each needs a new set of subframes 1-3
         * before decode returns an ephemeris again.
         */
        fun clearPending() {
            pending.clear()
        }
    }
}
