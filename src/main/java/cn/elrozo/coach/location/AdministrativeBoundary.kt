/*
 * Pairs one region's province, city and district codes and names, plus its level, with its JTS
 * geometry.
 */
package cn.elrozo.coach.location

import org.locationtech.jts.geom.Geometry

internal data class AdministrativeBoundary(
    val provinceCode: String,
    val provinceName: String,
    val cityCode: String,
    val cityName: String,
    val districtCode: String,
    val districtName: String,
    val level: String,
    val geometry: Geometry,
)
