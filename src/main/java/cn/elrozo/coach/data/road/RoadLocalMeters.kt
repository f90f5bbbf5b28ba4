/*
 * Projects latitude and longitude to east and north metre offsets from an origin, using a
 * flat-earth approximation.
 */
package cn.elrozo.coach.data.road

import kotlin.math.cos

data class RoadLocalMeters(
    val east: Double,
    val north: Double,
)

/** 以给定原点为基准，将经纬度投影为局部米制坐标。 */
fun localRoadMeters(
    originLatitude: Double,
    originLongitude: Double,
    latitude: Double,
    longitude: Double,
): RoadLocalMeters {
    val earthRadiusMeters = 6_371_008.8
    val originRadians = originLatitude * Math.PI / 180.0
    /**
     * East is scaled by cos(origin latitude), so 0.001° east at latitude 60° gives about 55.6 m,
     * and error grows with distance from the origin.
     */
    return RoadLocalMeters(
        east = earthRadiusMeters *
            cos(originRadians) *
            (longitude - originLongitude) *
            Math.PI / 180.0,
        north = earthRadiusMeters *
            (latitude - originLatitude) *
            Math.PI / 180.0,
    )
}
