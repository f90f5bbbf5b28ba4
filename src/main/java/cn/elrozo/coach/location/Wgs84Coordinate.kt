/*
 * Immutable WGS84 point with optional accuracy. Construction throws IllegalArgumentException for
 * out-of-range latitude or longitude, or for any coordSys other than WGS84.
 */
package cn.elrozo.coach.location

data class Wgs84Coordinate(
    val latitude: Double,
    val longitude: Double,
    val accuracyMeters: Float? = null,
    val coordSys: String = WGS84,
) {
    init {
        require(coordSys == WGS84) { "coord_sys must be $WGS84" }
        require(latitude in -90.0..90.0) { "latitude out of range" }
        require(longitude in -180.0..180.0) { "longitude out of range" }
    }

    companion object {
        const val WGS84 = "wgs84"
    }
}
