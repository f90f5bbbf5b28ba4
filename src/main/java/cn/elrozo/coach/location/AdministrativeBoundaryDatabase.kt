/*
 * Resolves a longitude/latitude point to the smallest boundary covering it, trying the district,
 * city and province spatial indexes in that order. Each index's bounding-box hits are filtered by
 * exact coverage. The first level with any hit wins, and coarser levels are then not queried.
 */
package cn.elrozo.coach.location

import org.locationtech.jts.geom.Coordinate
import org.locationtech.jts.geom.GeometryFactory
import org.locationtech.jts.index.strtree.STRtree

/** 按区县、城市、省份的顺序反查覆盖该点的面积最小的行政边界。 */
internal class AdministrativeBoundaryDatabase(
    private val geometryFactory: GeometryFactory,
    private val districtIndex: STRtree,
    private val cityIndex: STRtree,
    private val provinceIndex: STRtree,
    private val assetRevision: String,
) {
    /**
     * Longitude becomes x and latitude becomes y, following the JTS coordinate order.
     */
    fun resolve(longitude: Double, latitude: Double): AdministrativeResolution {
        val point = geometryFactory.createPoint(Coordinate(longitude, latitude))
        listOf(
            "district" to districtIndex,
            "city" to cityIndex,
            "province" to provinceIndex,
        ).forEach { (level, index) ->
            @Suppress("UNCHECKED_CAST")
            val candidates = index.query(point.envelopeInternal) as List<AdministrativeBoundary>
            // The envelope query returns bounding-box hits only, so covers() drops false
            // positives. Because covers() also accepts points on an edge, a point on a shared
            // border can match several boundaries.
            val covering = candidates
                .filter { boundary -> boundary.geometry.covers(point) }
                .sortedBy { boundary -> boundary.geometry.area }
            // No boundary at this level covers the point, so the lookup moves on to the next,
            // coarser index.
            val boundary = covering.firstOrNull() ?: return@forEach
            // With two or more covers, for example a point on the border of two districts, the
            // smallest by area is still returned and ambiguousBoundary is set.
            return AdministrativeResolution(
                status = AdministrativeResolutionStatus.MATCHED,
                provinceName = boundary.provinceName,
                provinceCode = boundary.provinceCode,
                cityName = boundary.cityName,
                cityCode = boundary.cityCode,
                districtName = boundary.districtName,
                districtCode = boundary.districtCode,
                matchedLevel = level,
                ambiguousBoundary = covering.size > 1,
                assetRevision = assetRevision,
            )
        }
        // Reached only when none of the three levels covers the point.
        return AdministrativeResolution(
            status = AdministrativeResolutionStatus.NOT_FOUND,
            assetRevision = assetRevision,
        )
    }
}
