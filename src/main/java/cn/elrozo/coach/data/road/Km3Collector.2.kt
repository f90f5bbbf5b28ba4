package cn.elrozo.coach.data.road

import cn.elrozo.coach.location.AcceptedLocationSample
import cn.elrozo.coach.location.LocationSampleQuality
import cn.elrozo.coach.location.LocationSampleSource
import cn.elrozo.coach.location.LocationSampleUsage
import java.util.UUID
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

private const val CANDIDATE_MAX_TURN_DEGREES = 20.0
private const val CANDIDATE_MIN_DURATION_NANOS = 1_000_000_000L
private const val CANDIDATE_STABLE_POINTS = 5
private const val CANDIDATE_WINDOW_POINTS = 15
private const val MARKER_BIND_WINDOW_NANOS = 2_000_000_000L

fun buildKm3Snapshot(
    root: Km3CollectionEnvelope,
    group: List<Km3CollectionEnvelope>,
    snapshotVersion: Int,
): Km3CollectionSnapshot {
    // Only the root collection holds the frozen annotations, so the snapshot must be built from
    // it.
    require(root.collectionId == root.rootCollectionId) { "冻结载体必须是根采集" }
    val collections = group
        .filter { it.rootCollectionId == root.rootCollectionId }
        .sortedWith(compareBy({ it.collectionId != root.rootCollectionId }, { it.collectionId }))
    require(collections.firstOrNull()?.collectionId == root.collectionId) { "采集组缺少根会话" }
    return Km3CollectionSnapshot(
        rootCollectionId = root.rootCollectionId,
        snapshotVersion = snapshotVersion,
        collections = collections.map { it.toRawCollection() },
        annotations = requireNotNull(root.annotations),
    )
}

fun newKm3SupplementEnvelope(
    root: Km3CollectionEnvelope,
    parent: Km3CollectionEnvelope,
    sourceMode: Km3SourceMode,
    roadConfig: Km3RoadConfig,
    nowMs: Long,
): Km3CollectionEnvelope {
    require(root.collectionId == root.rootCollectionId) { "补充采集必须关联根会话" }
    require(parent.rootCollectionId == root.rootCollectionId) { "父采集不属于同一根线路" }
    // A supplement may only follow a parent that has ended, and it stays linked to the original
    // root, not to the parent's own root.
    require(parent.phase == Km3CollectionPhase.ENDED_EDITABLE) { "父采集必须已经结束" }
    return newKm3CollectionEnvelope(
        collectionName = root.name,
        nowMs = nowMs,
        fieldId = root.fieldId,
        sourceMode = sourceMode,
        laneCount = roadConfig.laneCount,
        laneWidthMeters = roadConfig.laneWidthMeters,
        currentLaneIndex = roadConfig.currentLaneIndex,
        parentCollectionId = parent.collectionId,
        rootCollectionId = root.rootCollectionId,
    )
}

fun createKm3RightLaneTransition(
    collection: Km3CollectionEnvelope,
    startMarkerId: String,
    endMarkerId: String,
    transitionId: String = UUID.randomUUID().toString(),
): Km3LaneTransition {
    requireKm3Uuid(transitionId)
    val start = collection.markers.firstOrNull { it.markerId == startMarkerId } ?: error("渐变起点不存在")
    val end = collection.markers.firstOrNull { it.markerId == endMarkerId } ?: error("渐变终点不存在")
    val startRef = requireNotNull(start.trackRef) { "渐变起点尚未绑定轨迹" }
    val endRef = requireNotNull(end.trackRef) { "渐变终点尚未绑定轨迹" }
    require(startRef.collectionId == collection.collectionId && endRef.collectionId == collection.collectionId) {
        "渐变点位不属于当前采集会话"
    }
    require(startRef.sequence < endRef.sequence) { "渐变终点必须晚于起点" }
    val startPoint = collection.trackPoints.firstOrNull { it.sequence == startRef.sequence } ?: error("渐变起点轨迹不存在")
    val endPoint = collection.trackPoints.firstOrNull { it.sequence == endRef.sequence } ?: error("渐变终点轨迹不存在")
    require(startPoint.segment == endPoint.segment) { "车道渐变不能跨轨迹分段" }
    require(startPoint.usage == Km3TrackUsage.TRACK_AND_PROJECT && endPoint.usage == Km3TrackUsage.TRACK_AND_PROJECT) {
        "车道渐变只能使用合格主轨迹点"
    }
    val sections = collection.roadSections.sortedBy { it.startRef.sequence }
    // The last section starting at or before the transition start is the "before" section, and the
    // one right after it must carry the changed lane count.
    val startIndex = sections.indexOfLast { it.startRef.sequence <= startRef.sequence }
    require(startIndex >= 0) { "渐变起点前没有道路断面" }
    val before = sections[startIndex]
    val after = sections.getOrNull(startIndex + 1) ?: error("请先把渐变后的车道数设置为下一道路断面")
    val terminalNext =
        if (endRef.sequence == Long.MAX_VALUE) Long.MAX_VALUE else endRef.sequence + 1L
    require(after.startRef.sequence > startRef.sequence && after.startRef.sequence <= terminalNext) {
        "下一道路断面边界必须位于渐变起点之后、终点处或终点后的首个轨迹点"
    }
    // The lane width is compared with a tolerance of 1e-6 m, so stored floating-point widths that
    // differ only by rounding still count as equal.
    require(abs(before.laneWidthMeters - after.laneWidthMeters) <= 1e-6) { "车道渐变前后车道宽必须一致" }
    val kind = when (after.laneCount - before.laneCount) {
        -1 -> Km3LaneTransitionKind.RIGHT_LANE_REMOVED
        1 -> Km3LaneTransitionKind.RIGHT_LANE_ADDED
        else -> error("右侧车道渐变只支持相邻道路断面增加或减少 1 条车道")
    }
    return Km3LaneTransition(
        transitionId = transitionId,
        collectionId = collection.collectionId,
        kind = kind,
        startMarkerId = startMarkerId,
        endMarkerId = endMarkerId,
        beforeRoadSectionId = before.roadSectionId,
        afterRoadSectionId = after.roadSectionId,
    )
}

/**
 * Builds readable labels, numbered from 1, for every annotation that points at the marker. An
 * empty list means the marker can be removed without side effects.
 */
fun Km3CollectionEnvelope.affectedMarkerReferences(markerId: String): List<String> = buildList {
    annotations?.laneTransitions.orEmpty().forEachIndexed { index, transition ->
        if (transition.startMarkerId == markerId) add("车道渐变${index + 1}·起点")
        if (transition.endMarkerId == markerId) add("车道渐变${index + 1}·终点")
    }
    annotations?.projects.orEmpty().forEach { project ->
        project.anchorEntries()
            .filter { it.second?.markerId == markerId }
            .forEach { add("${project.templateSnapshot.name}·${it.first}") }
    }
    annotations?.crosswalks.orEmpty().forEachIndexed { index, crosswalk ->
        if (crosswalk.startAnchor?.markerId == markerId) add("斑马线${index + 1}·起点")
        if (crosswalk.endAnchor?.markerId == markerId) add("斑马线${index + 1}·终点")
    }
}

private fun Km3ProjectAnnotation.anchorEntries(): List<Pair<String, Km3AnnotationAnchor?>> = listOf(
    "起点" to startAnchor,
    "终点" to endAnchor,
    "停止线" to stopLineAnchor,
    "候选入口" to entryCandidateAnchor,
    "停车开始" to parkingStartAnchor,
    "停车区域终点" to parkingEndAnchor,
)

/**
 * Removing a marker drops any lane transition that uses it entirely. Project and crosswalk anchors
 * are only cleared to null, so the annotation itself stays.
 */
private fun Km3Annotations.withoutMarker(markerId: String): Km3Annotations = copy(
    laneTransitions = laneTransitions.orEmpty().filterNot {
        it.startMarkerId == markerId || it.endMarkerId == markerId
    },
    projects = projects.map { project ->
        project.copy(
            startAnchor = project.startAnchor.withoutMarker(markerId),
            endAnchor = project.endAnchor.withoutMarker(markerId),
            stopLineAnchor = project.stopLineAnchor.withoutMarker(markerId),
            entryCandidateAnchor = project.entryCandidateAnchor.withoutMarker(markerId),
            parkingStartAnchor = project.parkingStartAnchor.withoutMarker(markerId),
            parkingEndAnchor = project.parkingEndAnchor.withoutMarker(markerId),
        )
    },
    crosswalks = crosswalks.map { crosswalk ->
        crosswalk.copy(
            startAnchor = crosswalk.startAnchor.withoutMarker(markerId),
            endAnchor = crosswalk.endAnchor.withoutMarker(markerId),
        )
    },
)

private fun Km3AnnotationAnchor?.withoutMarker(markerId: String): Km3AnnotationAnchor? =
    if (this?.markerId == markerId) null else this

internal fun bindPendingMarkers(
    envelope: Km3CollectionEnvelope,
    point: Km3TrackPoint
): Km3CollectionEnvelope {
    // Only points that may be used for projects can anchor markers. TRACK_ONLY points are skipped.
    if (point.usage != Km3TrackUsage.TRACK_AND_PROJECT) return envelope
    val ref = Km3TrackRef(envelope.collectionId, point.sequence)
    return envelope.copy(
        markers = envelope.markers.map { marker ->
            val target = marker.targetElapsedRealtimeNanos
            // A marker binds to the first qualifying point within 2 seconds of its target time.
            // After that its trackRef is no longer null, so later points never rebind it.
            if (marker.trackRef == null && target != null && abs(point.elapsedRealtimeNanos - target) <= MARKER_BIND_WINDOW_NANOS) {
                marker.copy(trackRef = ref, quality = point.quality)
            } else {
                marker
            }
        },
    )
}

internal fun detectLaneCandidate(envelope: Km3CollectionEnvelope): Km3LaneChangeCandidate? {
    val sectionId = envelope.currentSectionId ?: return null
    val section = envelope.roadSections.firstOrNull { it.roadSectionId == sectionId } ?: return null
    val oldLane = envelope.activeRoadConfig.currentLaneIndex
    // The window holds only the trailing points of the current segment, so a gap in the track
    // restarts the 15-point count.
    val recentPoints = envelope.trackPoints.takeLastWhile { it.segment == envelope.currentSegment }.takeLast(CANDIDATE_WINDOW_POINTS)
    if (recentPoints.size < CANDIDATE_WINDOW_POINTS) return null
    // The whole window must lie inside the current road section, because the lane count and lane
    // width come from it.
    if (recentPoints.first().sequence < section.startRef.sequence) return null
    // A pending candidate whose end overlaps this window would describe the same movement, so no
    // second one is raised.
    if (envelope.laneChangeCandidates.any { it.status == Km3LaneCandidateStatus.PENDING && it.endRef.sequence >= recentPoints.first().sequence }) return null
    val stable = recentPoints.takeLast(CANDIDATE_STABLE_POINTS)
    if (stable.last().elapsedRealtimeNanos - stable.first().elapsedRealtimeNanos < CANDIDATE_MIN_DURATION_NANOS) return null
    // A missing accuracy counts as 0 here, so points without an accuracy value never block
    // detection.
    if (recentPoints.any { (it.accuracyMeters ?: 0.0) > 12.0 }) return null
    val origin = recentPoints.first()
    // The heading reference runs from the first point to the point one third into the window. With
    // 15 points that is index 5, so the heading is taken before most of the lateral shift.
    val movement = recentPoints[recentPoints.size / 3]
    val vector = projectWgs84ToLocalMeters(movement.latitude, movement.longitude, origin.latitude, origin.longitude)
    val distance = hypot(vector.x, vector.y)
    if (distance < 4.0) return null
    val ux = vector.x / distance
    // The y component is negated here so that (uy, ux) is perpendicular to the heading (x, y)
    // rather than parallel to it.
    val uy = -(vector.y / distance)
    // Signed lateral offset of each point from the initial heading line.
    val lateralValues = recentPoints.map {
        val local = projectWgs84ToLocalMeters(it.latitude, it.longitude, origin.latitude, origin.longitude)
        local.x * uy + local.y * ux
    }
    val tail = lateralValues.takeLast(CANDIDATE_STABLE_POINTS)
    // Every one of the last five points must sit at least 0.65 lane widths off the heading line.
    // With 3.5 m lanes that is 2.275 m, so a drift of under one lane never counts.
    if (tail.any { abs(it) < section.laneWidthMeters * 0.65 }) return null
    val lateralSpread = tail.max() - tail.min()
    // The tail must also be tight, within 0.35 lane widths (1.225 m for 3.5 m lanes), so the
    // vehicle has settled in the new lane.
    if (lateralSpread > section.laneWidthMeters * 0.35) return null
    // A jump of more than 0.55 lane widths between neighbouring points is treated as a position
    // glitch, not a lane change.
    if (lateralValues.zipWithNext().any { abs(it.second - it.first) > section.laneWidthMeters * 0.55 }) return null
    val heading = vectorBearing(recentPoints.first(), recentPoints[recentPoints.size / 3])
    val tailHeading = vectorBearing(stable.first(), stable.last())
    // If the heading changes by more than 20 degrees, the vehicle is turning and the offset comes
    // from the curve, not from a lane change.
    if (bearingDifference(heading, tailHeading) > CANDIDATE_MAX_TURN_DEGREES) return null
    val newLane = if (tail.average() > 0.0) oldLane - 1 else oldLane + 1
    if (newLane !in 1..section.laneCount) return null
    val latest = recentPoints.last()
    val confidence = if (envelope.sourceMode == Km3SourceMode.GPS) {
        Km3CandidateConfidence.LOW
    } else if (latest.quality == Km3TrackQuality.RTK_FIX && (latest.accuracyMeters ?: 1.0) <= 0.2) {
        Km3CandidateConfidence.HIGH
    } else if (latest.quality == Km3TrackQuality.RTK_FIX || latest.quality == Km3TrackQuality.RTK_FLOAT) {
        Km3CandidateConfidence.MEDIUM
    } else {
        Km3CandidateConfidence.LOW
    }
    return Km3LaneChangeCandidate(
        candidateId = newKm3Id(),
        roadSectionId = sectionId,
        startRef = Km3TrackRef(envelope.collectionId, stable.first().sequence),
        endRef = Km3TrackRef(envelope.collectionId, stable.last().sequence),
        fromLaneIndex = oldLane,
        toLaneIndex = newLane,
        trackSource = if (envelope.sourceMode == Km3SourceMode.RTK) Km3TrackSource.RTK else Km3TrackSource.GPS,
        confidence = confidence,
    )
}

/**
 * Sections must be sorted by start sequence, since the last one starting at or before the sequence
 * wins.
 */
internal fun sectionAtSequence(sections: List<Km3RoadSection>, sequence: Long): Km3RoadSection =
    sections.lastOrNull { it.startRef.sequence <= sequence }
        ?: error("轨迹点 #$sequence 位于首个道路断面之前")

internal fun reframeRoadFacts(
    envelope: Km3CollectionEnvelope,
    sections: List<Km3RoadSection>,
): Km3ReframedRoadFacts {
    val pointBySequence = envelope.trackPoints.associateBy { it.sequence }
    val observations = envelope.laneObservations.flatMap { observation ->
        val points = envelope.trackPoints.asSequence()
            .filter { it.sequence in observation.startRef.sequence..observation.endRef.sequence }
            .sortedBy { it.sequence }
            .toList()
        // Both ends of the observation must exist as track points. Otherwise the split would
        // silently shorten the observation.
        require(points.firstOrNull()?.sequence == observation.startRef.sequence &&
            points.lastOrNull()?.sequence == observation.endRef.sequence
        ) { "车道观察引用了不存在的轨迹端点" }
        // An observation is split wherever the segment changes, the sequence skips, or the road
        // section changes. Each piece then lies within one section.
        val pieces = mutableListOf<MutableList<Km3TrackPoint>>()
        for (point in points) {
            val section = sectionAtSequence(sections, point.sequence)
            val last = pieces.lastOrNull()?.lastOrNull()
            val lastSection = last?.let { sectionAtSequence(sections, it.sequence) }
            if (last == null ||
                last.segment != point.segment ||
                last.sequence + 1L != point.sequence ||
                lastSection?.roadSectionId != section.roadSectionId
            ) {
                pieces += mutableListOf(point)
            } else {
                pieces.last().add(point)
            }
        }
        pieces.mapIndexed { index, piece ->
            val roadSection = sectionAtSequence(sections, piece.first().sequence)
            require(observation.laneIndex in 1..roadSection.laneCount) {
                "移动后的断面 ${roadSection.roadSectionId} 不包含车道 ${observation.laneIndex}，请先修正断面或车道观察"
            }
            observation.copy(
                observationId = if (index == 0) observation.observationId else newKm3Id(),
                roadSectionId = roadSection.roadSectionId,
                startRef = Km3TrackRef(envelope.collectionId, piece.first().sequence),
                endRef = Km3TrackRef(envelope.collectionId, piece.last().sequence),
            )
        }
    }
    val candidates = envelope.laneChangeCandidates.map { candidate ->
        val start = requireNotNull(pointBySequence[candidate.startRef.sequence]) { "变道候选起点不存在" }
        val end = requireNotNull(pointBySequence[candidate.endRef.sequence]) { "变道候选终点不存在" }
        require(start.segment == end.segment) { "变道候选不能跨轨迹分段" }
        val startSection = sectionAtSequence(sections, candidate.startRef.sequence)
        val endSection = sectionAtSequence(sections, candidate.endRef.sequence)
        // A moved section boundary must not fall inside a lane-change candidate, because a
        // candidate belongs to exactly one section.
        require(startSection.roadSectionId == endSection.roadSectionId) {
            "新断面边界会穿过变道候选，请先调整边界或处理候选"
        }
        require(candidate.fromLaneIndex in 1..startSection.laneCount &&
            candidate.toLaneIndex in 1..startSection.laneCount
        ) { "移动后的断面不包含变道候选车道" }
        candidate.copy(roadSectionId = startSection.roadSectionId)
    }
    return Km3ReframedRoadFacts(observations, candidates)
}

private fun vectorBearing(from: Km3TrackPoint, to: Km3TrackPoint): Double {
    val local = projectWgs84ToLocalMeters(to.latitude, to.longitude, from.latitude, from.longitude)
    // atan2(x, y) measures clockwise from the y axis. Adding 360 and taking the remainder maps the
    // result into [0, 360).
    return (Math.toDegrees(atan2(local.x, local.y)) + 360.0) % 360.0
}

/**
 * Gives the smallest angle between two bearings, from 0 to 180. For example, 350 and 10 give
 * abs(((10 - 350 + 540) % 360) - 180) = 20.
 */
private fun bearingDifference(first: Double, second: Double): Double =
    abs(((second - first + 540.0) % 360.0) - 180.0)

internal fun AcceptedLocationSample.matches(mode: Km3SourceMode): Boolean =
    (mode == Km3SourceMode.GPS && source == LocationSampleSource.GPS) ||
        (mode == Km3SourceMode.RTK && source == LocationSampleSource.RTK)

internal fun AcceptedLocationSample.toKm3TrackPoint(
    sequence: Long,
    segment: Int
): Km3TrackPoint = Km3TrackPoint(
    sequence = sequence,
    segment = segment,
    usage = when (usage) {
        LocationSampleUsage.TRACK_ONLY -> Km3TrackUsage.TRACK_ONLY
        LocationSampleUsage.TRACK_AND_PROJECT -> Km3TrackUsage.TRACK_AND_PROJECT
    },
    source = when (source) {
        LocationSampleSource.GPS -> Km3TrackSource.GPS
        LocationSampleSource.RTK -> Km3TrackSource.RTK
    },
    quality = toKm3Quality(),
    latitude = latitude,
    longitude = longitude,
    altitudeMeters = altitudeMeters,
    accuracyMeters = accuracyMeters,
    speedMetersPerSecond = speedMetersPerSecond,
    bearingDegrees = bearingDegrees,
    visibleSatellites = visibleSatellites,
    usedSatellites = usedSatellites,
    hdop = hdop,
    correctionAgeSeconds = correctionAgeSeconds,
    timeMs = timeMs,
    elapsedRealtimeNanos = elapsedRealtimeNanos,
)

internal fun AcceptedLocationSample.toKm3Quality(): Km3TrackQuality = when (quality) {
    LocationSampleQuality.GPS -> Km3TrackQuality.GPS
    LocationSampleQuality.RTK_FIX -> Km3TrackQuality.RTK_FIX
    LocationSampleQuality.RTK_FLOAT -> Km3TrackQuality.RTK_FLOAT
    LocationSampleQuality.RTK_DGPS -> Km3TrackQuality.RTK_DGPS
    LocationSampleQuality.RTK_SINGLE -> Km3TrackQuality.RTK_SINGLE
    LocationSampleQuality.RTK_DR -> Km3TrackQuality.RTK_DR
}

internal fun newKm3Id(): String = UUID.randomUUID().toString()
