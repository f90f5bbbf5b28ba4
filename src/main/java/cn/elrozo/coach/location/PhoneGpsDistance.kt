package cn.elrozo.coach.location

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Great-circle (haversine) distance in metres between two WGS84 positions, on the mean earth
 * radius.
 */
fun phoneGpsDistanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val phi1 = Math.toRadians(lat1)
    val phi2 = Math.toRadians(lat2)
    val deltaPhi = phi2 - phi1
    val deltaLambda = Math.toRadians(lon2 - lon1)
    val a = sin(deltaPhi / 2.0).let { it * it } +
        cos(phi1) * cos(phi2) * sin(deltaLambda / 2.0).let { it * it }
    // a is clamped to [0, 1] so that rounding cannot make asin return NaN.
    return 6_371_008.8 * 2.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
}
