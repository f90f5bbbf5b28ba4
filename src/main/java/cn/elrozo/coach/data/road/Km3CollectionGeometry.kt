/*
 * Converts a recorded GPS track, its road sections, lane observations and lane transitions into
 * per-point lane preview samples in a flat east/north meter frame. Each point is projected around
 * an origin, and a bearing from nearby samples in the same segment gives a tangent. The tangent's
 * left normal is then scaled by lane offsets to place the road center and lane boundaries around
 * the vehicle. A lane transition is first resolved against markers and adjacent sections, and it
 * carries a per-sequence progress map that its shape is read from. canConnectKm3RoadPreview
 * decides whether two consecutive samples may be drawn as one strip.
 */
package cn.elrozo.coach.data.road

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Gives the vehicle's lateral offset from the road center, with lane 1 on the positive
 * (left-normal) side. For example, with 3 lanes of 3.5 m, lane 1 gives (3+1-2)*3.5/2 = 3.5, lane 2
 * gives 0 and lane 3 gives -3.5.
 */
internal fun km3LaneCenterOffsetMeters(laneCount: Int, laneIndex: Int, laneWidthMeters: Double): Double {
    require(laneCount > 0)
    require(laneIndex in 1..laneCount)
    return (laneCount + 1 - laneIndex * 2) * laneWidthMeters / 2.0
}

/**
 * Uses an equirectangular approximation, so it is only accurate near the origin. Longitude degrees
 * are shrunk by the cosine of the origin latitude, so x is meters east and y is meters north of
 * the origin.
 */
internal fun projectWgs84ToLocalMeters(
    latitude: Double,
    longitude: Double,
    originLatitude: Double,
    originLongitude: Double,
): Km3LocalPoint {
    val originLatitudeRad = Math.toRadians(originLatitude)
    val x = Math.toRadians(longitude - originLongitude) * EARTH_RADIUS_METERS *
        Math.cos(originLatitudeRad)
    val y = Math.toRadians(latitude - originLatitude) * EARTH_RADIUS_METERS
    return Km3LocalPoint(x = x, y = y)
}

/**
 * Builds only display geometry.
 */
internal fun buildKm3LanePreview(
    collection: Km3CollectionEnvelope,
    originLatitude: Double = collection.trackPoints.firstOrNull()?.latitude ?: 0.0,
    originLongitude: Double = collection.trackPoints.firstOrNull()?.longitude ?: 0.0,
    laneTransitions: List<Km3LaneTransition> = collection.annotations?.laneTransitions.orEmpty(),
): List<Km3LanePreviewSample> {
    val points = collection.trackPoints
    // A tangent needs at least two points, so shorter tracks yield no preview at all.
    if (points.size < 2) return emptyList()
    // Sorting by start sequence lets each point take the last section that starts at or before it.
    val sections = collection.roadSections.sortedBy { it.startRef.sequence }
    // Transitions that fail any resolution check are dropped without error, and the affected
    // points fall back to static lane geometry.
    val resolvedTransitions = laneTransitions.mapNotNull { transition ->
        collection.resolveLaneTransition(transition)
    }
    // The index runs over the full point list so that the tangent can look at neighbours. Points
    // lacking a section, an exact lane observation or a usable bearing are skipped, which can
    // leave gaps in the output.
    return points.mapIndexedNotNull { index, point ->
        val section = sections.lastOrNull { it.startRef.sequence <= point.sequence }
        val observation = section?.let { collection.observationAt(it.roadSectionId, point.sequence) }
        val tangent = section?.let { _ -> if (observation == null) null else localTangent(points, index) }
        if (section == null || observation == null || tangent == null) {
            return@mapIndexedNotNull null
        }
        val laneKinematics = projectWgs84ToLocalMeters(
            latitude = point.latitude,
            longitude = point.longitude,
            originLatitude = originLatitude,
            originLongitude = originLongitude,
        )
        // Rotates the tangent 90° counter-clockwise to get the left normal. An eastward tangent
        // (1,0) becomes (0,1), which points north.
        val rawNormal = Km3LocalPoint(-tangent.y, tangent.x)
        // If transitions overlap, the first resolved one in list order wins.
        val resolvedTransition = resolvedTransitions.firstOrNull { resolved ->
            point.segment == resolved.segment &&
                point.sequence in resolved.startSequence..resolved.endSequence
        }
        val transitionShape = resolvedTransition?.shapeAt(point.sequence)
        // Inside a transition, its interpolated shape overrides the offsets that the section and
        // observation would give.
        val vehicleOffset = transitionShape?.laneCenterOffsetMeters ?: km3LaneCenterOffsetMeters(
            laneCount = section.laneCount,
            laneIndex = observation.laneIndex,
            laneWidthMeters = section.laneWidthMeters,
        )
        val offsets = transitionShape?.boundaryOffsetsFromVehicle
            ?: laneBoundaryOffsetsFromVehicle(
                laneCount = section.laneCount,
                laneIndex = observation.laneIndex,
                laneWidthMeters = section.laneWidthMeters,
            )
        val insidePending = collection.laneChangeCandidates.any { candidate ->
            candidate.status == Km3LaneCandidateStatus.PENDING &&
                candidate.roadSectionId == section.roadSectionId &&
                point.sequence in candidate.startRef.sequence..candidate.endRef.sequence
        }
        // Here the road center is the vehicle minus the normal times the vehicle offset, and each
        // boundary is the vehicle plus the normal times its offset. With 3 lanes of 3.5 m in lane
        // 1, the center lies 3.5 m to the right, and the boundaries lie at 1.75, -1.75, -5.25 and
        // -8.75 m.
        Km3LanePreviewSample(
            ref = Km3TrackRef(collection.collectionId, point.sequence),
            segment = point.segment,
            roadSectionId = section.roadSectionId,
            usage = point.usage,
            vehicleCenter = laneKinematics,
            roadCenter = laneKinematics - rawNormal * vehicleOffset,
            laneBoundaries = offsets.map { offset ->
                laneKinematics + rawNormal * offset
            },
            currentLaneIndex = transitionShape?.currentLaneIndex ?: observation.laneIndex,
            insidePendingCandidate = insidePending,
            laneTransitionId = resolvedTransition?.transition?.transitionId,
        )
    }
}

/**
 * Returns true only when both samples are in the same segment and neither lies inside a pending
 * lane-change candidate.
 */
internal fun canConnectKm3RoadPreview(
    first: Km3LanePreviewSample,
    second: Km3LanePreviewSample,
): Boolean {
    // An explicit lane-transition transaction owns a connected lane strip
    // across lane-count/width changes. If no transaction is present, contiguous
    // samples must still agree on the resolved section and full lane vector.
    val noTransition = first.laneTransitionId == null &&
        second.laneTransitionId == null
    val differentTransition = first.laneTransitionId != null &&
        second.laneTransitionId != null &&
        first.laneTransitionId != second.laneTransitionId
    // This is true when both samples share one transition id, or when exactly one of them has an
    // id.
    val transitionConnects = !(noTransition || differentTransition)
    // Comparing the boundary count catches a lane-count mismatch even when the section ids match.
    val sameSection = first.roadSectionId == second.roadSectionId &&
        first.laneBoundaries.size == second.laneBoundaries.size
    return first.segment == second.segment &&
        !first.insidePendingCandidate &&
        !second.insidePendingCandidate &&
        (sameSection || transitionConnects)
}

/**
 * Compass bearing in degrees (x=east, y=north) at [index], taken from the nearest
 * samples on either side that stay in the same segment and are far enough away.
 */
internal fun km3GeometryBearing(
    trackPoints: List<Km3TrackPoint>,
    index: Int,
): Double? {
    // An out-of-range index gives null rather than throwing.
    if (index !in trackPoints.indices) return null
    val current = trackPoints[index]
    // Search continues along the segment until a sample is at least
    // MIN_TANGENT_DISTANCE_METERS away from the current one.
    val before = ((index - 1) downTo 0).asSequence()
        .map(trackPoints::get)
        .takeWhile { it.segment == current.segment }
        .map { point ->
            projectWgs84ToLocalMeters(
                latitude = point.latitude,
                longitude = point.longitude,
                originLatitude = current.latitude,
                originLongitude = current.longitude,
            )
        }
        .firstOrNull { point -> hypot(point.x, point.y) >= MIN_TANGENT_DISTANCE_METERS }
    // Both searches stop at a segment change, so a bearing never spans a gap between segments.
    val after = ((index + 1) until trackPoints.size).asSequence()
        .map(trackPoints::get)
        .takeWhile { it.segment == current.segment }
        .map { point ->
            projectWgs84ToLocalMeters(
                latitude = point.latitude,
                longitude = point.longitude,
                originLatitude = current.latitude,
                originLongitude = current.longitude,
            )
        }
        .firstOrNull { point -> hypot(point.x, point.y) >= MIN_TANGENT_DISTANCE_METERS }
    val dx: Double
    val dy: Double
    // With neighbours on both sides, a central difference is used. Otherwise a one-sided vector is
    // used, and the earlier neighbour is negated so that the vector still points forward.
    if (before != null && after != null) {
        dx = after.x - before.x
        dy = after.y - before.y
    } else if (after != null) {
        dx = after.x
        dy = after.y
    } else if (before != null) {
        dx = -before.x
        dy = -before.y
    } else {
        return null
    }
    // If the two neighbours nearly coincide, as when the track doubles back, no direction is
    // reported.
    if (hypot(dx, dy) < MIN_TANGENT_DISTANCE_METERS) return null
    // The swapped atan2 arguments make 0 mean north and 90 mean east, and the double modulo maps
    // the result into [0, 360). For example, dx=-1 and dy=0 give -90, which becomes 270.
    return ((Math.toDegrees(atan2(dx, dy)) % 360.0) + 360.0) % 360.0
}

/** Unit vector along the track direction (x=east, y=north). */
private fun localTangent(points: List<Km3TrackPoint>, index: Int): Km3LocalPoint? {
    // Sine yields the east part and cosine the north part, so a bearing of 90° gives (1,0).
    val angle = (km3GeometryBearing(points, index) ?: return null) * Math.PI / 180.0
    return Km3LocalPoint(sin(angle), cos(angle))
}

/**
 * Returns null unless every check passes. Both markers must lie in this collection, in increasing
 * sequence order, on points of the same segment. The sections must be adjacent in start order, the
 * lane count must change by the kind's delta, and the lane width must be unchanged.
 */
private fun Km3CollectionEnvelope.resolveLaneTransition(
    transition: Km3LaneTransition,
): Km3ResolvedLaneTransition? {
    if (transition.collectionId != collectionId) return null
    val start = markers.find { it.markerId == transition.startMarkerId }?.trackRef ?: return null
    val end = markers.find { it.markerId == transition.endMarkerId }?.trackRef ?: return null
    if (start.collectionId != collectionId || end.collectionId != collectionId ||
        start.sequence >= end.sequence
    ) {
        return null
    }
    val startPoint = trackPoints.find { it.sequence == start.sequence } ?: return null
    val endPoint = trackPoints.find { it.sequence == end.sequence } ?: return null
    if (startPoint.segment != endPoint.segment) return null
    val sections = roadSections.sortedBy { it.startRef.sequence }
    val fromIndex = sections.indexOfFirst { it.roadSectionId == transition.fromRoadSectionId }
    val toIndex = sections.indexOfFirst { it.roadSectionId == transition.toRoadSectionId }
    val expectedLaneDelta = when (transition.kind) {
        Km3LaneTransitionKind.RIGHT_LANE_ADDED -> 1
        Km3LaneTransitionKind.RIGHT_LANE_REMOVED -> -1
    }
    // The target section must directly follow the source section in sorted start order.
    if (fromIndex < 0 || toIndex != fromIndex + 1) return null
    val from = sections[fromIndex]
    val to = sections[toIndex]
    if (to.laneCount - from.laneCount != expectedLaneDelta ||
        kotlin.math.abs(to.laneWidthMeters - from.laneWidthMeters) > 1e-6
    ) {
        return null
    }
    // The source lane must be observed exactly at the start marker.
    val fromLane = observationAt(from.roadSectionId, start.sequence) ?: return null
    // The target lane is looked up at the later of the end marker and the target section's start.
    // The nearest observation is accepted when none covers that sequence.
    val toLane = observationAt(
        roadSectionId = to.roadSectionId,
        sequence = maxOf(end.sequence, to.startRef.sequence),
        allowNearest = true,
    ) ?: return null
    return Km3ResolvedLaneTransition(
        transition = transition,
        segment = startPoint.segment,
        startSequence = start.sequence,
        endSequence = end.sequence,
        fromSection = from,
        toSection = to,
        fromLaneIndex = fromLane.laneIndex,
        toLaneIndex = toLane.laneIndex,
        progressBySequence = trackPoints.transitionProgress(
            startSequence = start.sequence,
            endSequence = end.sequence,
            segment = startPoint.segment,
        ),
    )
}

private fun Km3CollectionEnvelope.observationAt(
    roadSectionId: String,
    sequence: Long,
    allowNearest: Boolean = false,
): Km3LaneObservation? {
    // Confirmed-candidate observations rank first, then the latest start, so the first covering
    // match prefers confirmed and newer data.
    val observations = laneObservations
        .asSequence()
        .filter { it.roadSectionId == roadSectionId }
        .sortedWith(
            compareByDescending<Km3LaneObservation> {
                it.source == Km3LaneObservationSource.CONFIRMED_CANDIDATE
            }.thenByDescending { it.startRef.sequence },
        )
        .toList()
    observations.firstOrNull { sequence in it.startRef.sequence..it.endRef.sequence }
        ?.let { return it }
    if (!allowNearest) return null
    // The gap is the distance to the nearer end of the range, and covering observations were
    // already returned above. An empty list gives null.
    return observations.minByOrNull { observation ->
        when {
            sequence < observation.startRef.sequence -> observation.startRef.sequence - sequence
            else -> sequence - observation.endRef.sequence
        }
    }
}

/**
 * Returns laneCount+1 boundary offsets relative to the vehicle, ordered from the positive-side
 * edge to the negative-side edge.
 */
internal fun laneBoundaryOffsetsFromVehicle(
    laneCount: Int,
    laneIndex: Int,
    laneWidthMeters: Double,
): List<Double> {
    val centerOffset = km3LaneCenterOffsetMeters(laneCount, laneIndex, laneWidthMeters)
    val roadMinimumOffset = laneCount * laneWidthMeters / 2.0
    return (0..laneCount).map { boundaryIndex ->
        roadMinimumOffset - boundaryIndex * laneWidthMeters - centerOffset
    }
}

/**
 * Maps each sequence in the range to its share of the path length, from 0 at the first point to 1
 * at the last point.
 */
private fun List<Km3TrackPoint>.transitionProgress(
    startSequence: Long,
    endSequence: Long,
    segment: Int,
): Map<Long, Double> {
    val scopedPoints = filter { point ->
        point.segment == segment && point.sequence in startSequence..endSequence
    }.sortedBy { it.sequence }
    // Fewer than two points cannot define any progress.
    if (scopedPoints.size < 2) return emptyMap()
    var cumulativeMeters = 0.0
    val accumulated = linkedMapOf(scopedPoints.first().sequence to 0.0)
    scopedPoints.zipWithNext().forEach { (previous, current) ->
        val local = projectWgs84ToLocalMeters(
            latitude = current.latitude,
            longitude = current.longitude,
            originLatitude = previous.latitude,
            originLongitude = previous.longitude,
        )
        cumulativeMeters += hypot(local.x, local.y)
        accumulated[current.sequence] = cumulativeMeters
    }
    // For paths shorter than 0.5 m, the fraction comes from the sequence instead. For example,
    // start 10, end 14 and sequence 12 give 0.5. The span is nonzero because the caller requires
    // start < end.
    if (cumulativeMeters < MIN_TANGENT_DISTANCE_METERS) {
        val sequenceSpan = (endSequence - startSequence).toDouble()
        return accumulated.mapValues { (sequence, _) -> (sequence - startSequence) / sequenceSpan }
    }
    return accumulated.mapValues { (_, meters) -> meters / cumulativeMeters }
}

/**
 * Progress is clamped, so the result never leaves the range from start to end.
 */
internal fun lerp(start: Double, end: Double, progress: Double): Double =
    start + (end - start) * progress.coerceIn(0.0, 1.0)

/**
 * This is the WGS84 equatorial radius in meters.
 */
private const val EARTH_RADIUS_METERS = 6_378_137.0
/**
 * This 0.5 m floor sets both how far a bearing neighbour must be and the shortest path that gets
 * distance-based progress.
 */
private const val MIN_TANGENT_DISTANCE_METERS = 5.0 / 10.0

/**
 * These vector operators support the point arithmetic used when building preview samples.
 */
private operator fun Km3LocalPoint.plus(other: Km3LocalPoint): Km3LocalPoint =
    Km3LocalPoint(x + other.x, y + other.y)

private operator fun Km3LocalPoint.minus(other: Km3LocalPoint): Km3LocalPoint =
    Km3LocalPoint(x - other.x, y - other.y)

private operator fun Km3LocalPoint.times(scale: Double): Km3LocalPoint =
    Km3LocalPoint(x * scale, y * scale)
