/*
 * Builds validated collection envelopes, turns a finished envelope into a raw collection with
 * every list in a fixed order, and sums a group of envelopes that share one root into a single
 * summary. Envelopes form a tree by rootCollectionId and parentCollectionId, and only a root is
 * given annotations. The road configuration is checked by one shared validator both when an
 * envelope is created and wherever that validator is called.
 */
package cn.elrozo.coach.data.road

import java.util.UUID
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.round

const val KM3_COLLECTION_COORD_SYS = "wgs84"
const val KM3_COLLECTION_SCHEMA_KIND = "km3_collection_v3"
const val KM3_COLLECTION_SCHEMA_VERSION = 3

/**
 * With default arguments the new envelope is its own root, because rootCollectionId falls back to
 * collectionId.
 */
fun newKm3CollectionEnvelope(
    name: String,
    nowMs: Long,
    fieldId: Long,
    sourceMode: Km3SourceMode,
    laneCount: Int,
    laneWidthMeters: Double,
    laneIndex: Int,
    collectionId: String = UUID.randomUUID().toString(),
    rootCollectionId: String = collectionId,
    parentCollectionId: String? = null
): Km3CollectionEnvelope {
    // The name is checked and stored after trimming, so "  A  " becomes "A" and a name of spaces
    // only fails.
    require(name.trim().length in 1..80) { "线路名称必须为 1..80 个字符" }
    require(fieldId > 0) { "考场 ID 必须为正数" }
    validateKm3RoadConfig(laneCount, laneWidthMeters, laneIndex)
    return Km3CollectionEnvelope(
        collectionId = collectionId,
        rootCollectionId = rootCollectionId,
        parentCollectionId = parentCollectionId,
        name = name.trim(),
        fieldId = fieldId,
        sourceMode = sourceMode,
        createdAtMs = nowMs,
        updatedAtMs = nowMs,
        activeRoadConfig = Km3RoadConfig(laneCount, laneWidthMeters, laneIndex),
        annotations = if (collectionId == rootCollectionId) Km3Annotations() else null
    )
}

/**
 * Throws IllegalArgumentException until routeEndRef is set, so this works only on a session that
 * has ended.
 */
fun Km3CollectionEnvelope.toRawCollection(): Km3RawCollection {
    val sortedTrack = trackPoints.sortedBy { it.sequence }
    val orderedMarkers = markers.sortedBy { it.ordinal }
    val orderedSections = roadSections.sortedBy { it.startRef.sequence }
    // Observations with the same start sequence fall back to observationId, so the order does not
    // depend on the stored order.
    val orderedObservations = laneObservations.sortedWith(
        compareBy<Km3LaneObservation>({ it.startRef.sequence }, Km3LaneObservation::observationId)
    )
    val orderedCandidates = laneChangeCandidates.sortedWith(
        compareBy<Km3LaneChangeCandidate>({ it.startRef.sequence }, Km3LaneChangeCandidate::candidateId)
    )
    return Km3RawCollection(
        collectionId = collectionId,
        rootCollectionId = rootCollectionId,
        parentCollectionId = parentCollectionId,
        name = name,
        fieldId = fieldId,
        sourceMode = sourceMode,
        createdAtMs = createdAtMs,
        trackPoints = sortedTrack,
        markers = orderedMarkers,
        roadSections = orderedSections,
        laneObservations = orderedObservations,
        laneChangeCandidates = orderedCandidates,
        routeEndRef = requireNotNull(routeEndRef) { "采集会话尚未结束" }
    )
}

fun Km3CollectionEnvelope.toSummary(
    group: List<Km3CollectionEnvelope> = listOf(this)
): Km3CollectionSummary {
    // Only envelopes in the same tree count; with the default group the summary covers this
    // envelope alone.
    val tree = group.filter { it.rootCollectionId == rootCollectionId }
    val points = tree.flatMap { it.trackPoints }
    // Consecutive points on different segments do not add to the distance.
    val distance = tree.sumOf { envelope ->
        envelope.trackPoints.zipWithNext().sumOf { (a, b) ->
            if (a.segment != b.segment) 0.0
            else localRoadMeters(a.latitude, a.longitude, b.latitude, b.longitude).let {
                // Each leg is the planar length of the local east and north offsets, so offsets of
                // 3 m east and 4 m north give 5 m. Legs are taken in each envelope's stored order
                // and never span two envelopes.
                hypot(it.east, it.north)
            }
        }
    }
    // Totals come from the whole tree, while name, phase, project count and start point come from
    // this envelope only. The update time falls back to its own when the tree is empty.
    return Km3CollectionSummary(
        localKey = rootCollectionId,
        name = name,
        phase = phase,
        sourceMode = sourceMode,
        createdAtMs = createdAtMs,
        updatedAtMs = tree.maxOfOrNull { it.updatedAtMs } ?: updatedAtMs,
        distanceMeters = distance,
        trackPointCount = points.size,
        markerCount = tree.sumOf { it.markers.size },
        roadSectionCount = tree.sumOf { it.roadSections.size },
        candidateCount = tree.sumOf { it.laneChangeCandidates.size },
        projectCount = annotations?.projects?.size ?: 0,
        startLatitude = trackPoints.firstOrNull()?.latitude,
        startLongitude = trackPoints.firstOrNull()?.longitude
    )
}

/**
 * Throws IllegalArgumentException on the first rule that fails.
 */
fun validateKm3RoadConfig(laneCount: Int, laneWidthMeters: Double, laneIndex: Int) {
    require(laneCount in 1..12) { "车道数必须位于 1..12" }
    require(laneWidthMeters.isFinite() && laneWidthMeters in 2.5..5.0) { "车道宽必须位于 2.50..5.00m" }
    // Width times 20 must be a whole number: 3.75 gives 75 and passes, while 3.72 gives 74.4 and
    // fails.
    require(abs(laneWidthMeters * 20 - round(laneWidthMeters * 20)) <= 1e-6) { "车道宽必须按 0.05m 递增" }
    require(laneIndex in 1..laneCount) { "当前车道必须位于 1..$laneCount" }
}
