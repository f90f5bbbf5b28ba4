package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.RoadCollectionIntent
import cn.elrozo.coach.data.road.RoadPlanDetail
import cn.elrozo.coach.data.road.RoadPlanDraft
import cn.elrozo.coach.data.road.RoadPlanSaveRequest
import cn.elrozo.coach.data.road.RoadPlanStoredDraft
import cn.elrozo.coach.data.road.RoadPlanSummary
import cn.elrozo.coach.data.road.RoadPlanWriteResult
import cn.elrozo.coach.data.road.roadPlanDistance

internal fun RoadPlanDetail.toDraft(): RoadPlanDraft = RoadPlanDraft(
    id = id,
    clientCreateId = clientCreateId,
    subject = subject,
    fieldId = fieldId,
    name = name,
    startLabel = startLabel,
    version = version,
    status = status,
    displayOriginLatitude = displayOriginLatitude,
    displayOriginLongitude = displayOriginLongitude,
    features = features,
    intent = (if (status == "completed") RoadCollectionIntent.COMPLETED else RoadCollectionIntent.NO_SELECTION),
    distanceMeters = distanceMeters,
)

internal fun mergeRoadPlanSummaries(
    remote: List<RoadPlanSummary>,
    localDrafts: List<RoadPlanStoredDraft>,
): List<RoadPlanSummary> {
    // Local drafts replace any remote summary with the same id, and the remote entry is kept only
    // to supply createdAt and a floor for updatedAt.
    val remoteById = remote.associateBy { it.id }
    val localIds = localDrafts.mapTo(mutableSetOf()) { it.draft.id }
    return (
        remote.filterNot { it.id in localIds } +
            localDrafts.map { it.draft.toLocalSummary(remoteById[it.draft.id], it.updatedAtSeconds) }
        ).sortedWith(compareByDescending<RoadPlanSummary> { it.updatedAt }.thenByDescending { it.id })
}

private fun RoadPlanDraft.toLocalSummary(remote: RoadPlanSummary?, updatedAtSeconds: Long): RoadPlanSummary {
    // A draft with no main track yields "none" for both source and RTK quality modes.
    val points = mainTrack?.points.orEmpty()
    val sources = points.mapTo(mutableSetOf()) { it.source }
    val rtkPoints = points.filter { it.source == "rtk" }
    val hasFixedRtk = rtkPoints.any { it.fixType == "FIX" }
    // Any RTK point whose fix type is not exactly "FIX" counts as degraded, so one FIX and one
    // FLOAT point give "mixed".
    val hasDegradedRtk = rtkPoints.any { it.fixType != "FIX" }
    val firstPoint = points.firstOrNull()
    return RoadPlanSummary(
        id = id,
        clientCreateId = clientCreateId,
        subject = subject,
        fieldId = fieldId,
        name = name,
        startLabel = startLabel,
        status = status,
        sourceMode = when {
            sources.isEmpty() -> "none"
            sources.size > 1 -> "mixed"
            else -> sources.single()
        },
        rtkQualityMode = when {
            hasFixedRtk && hasDegradedRtk -> "mixed"
            hasFixedRtk -> "fix"
            hasDegradedRtk -> "float"
            else -> "none"
        },
        distanceMeters = roadPlanDistance(features),
        startLatitude = firstPoint?.lat,
        startLongitude = firstPoint?.lng,
        featureCount = features.size,
        pointCount = this.pointCount,
        projectCount = projectCount,
        version = version,
        createdAt = remote?.createdAt ?: 0L,
        updatedAt = maxOf(updatedAtSeconds, remote?.updatedAt ?: 0L),
    )
}

/**
 * Returns a copy carrying the server version only when the server copy is an unchanged prefix of
 * this draft: same identity fields, same origin, and each server feature matching the local one at
 * its index with its points as a leading run. Otherwise returns null.
 */
internal fun RoadPlanDraft.rebaseVersionIfServerPrefix(server: RoadPlanDraft): RoadPlanDraft? {
    val sameDraft = version <= server.version &&
        clientCreateId == server.clientCreateId &&
        subject == server.subject &&
        fieldId == server.fieldId &&
        name == server.name &&
        startLabel == server.startLabel &&
        server.status == "draft"
    // A server copy with no origin and no points counts as matching, since the local draft may
    // have set its origin after that copy was written.
    val sameOrigin =
        (displayOriginLatitude == server.displayOriginLatitude && displayOriginLongitude == server.displayOriginLongitude) ||
            (
                server.displayOriginLatitude == null &&
                    server.displayOriginLongitude == null &&
                    server.features.all { it.points.isEmpty() }
                )
    val featurePrefix = features.size >= server.features.size &&
        server.features.indices.all { index ->
            val serverFeature = server.features[index]
            val localFeature = features[index]
            serverFeature.clientId == localFeature.clientId &&
                serverFeature.sort == localFeature.sort &&
                serverFeature.type == localFeature.type &&
                serverFeature.name == localFeature.name &&
                serverFeature.template == localFeature.template &&
                localFeature.points.size >= serverFeature.points.size &&
                localFeature.points.take(serverFeature.points.size) == serverFeature.points
        }
    // Transient collection state is cleared and intent drops to PAUSED or NO_SELECTION, so a
    // rebased draft never resumes recording on its own.
    return takeIf { sameDraft && sameOrigin && featurePrefix }?.copy(
        intent = if (currentFeatureId == null) RoadCollectionIntent.NO_SELECTION else RoadCollectionIntent.PAUSED,
        segmentOpen = false,
        openSegmentSource = null,
        openSegmentSequence = null,
        openSegmentFixType = null,
        openSegmentUsage = null,
        waitForElapsedAfterNanos = null,
        selectedPointIndex = null,
        version = server.version,
        status = server.status,
        remoteSaveBlocked = false,
    )
}

internal fun RoadPlanDraft.toFinalSaveRequest(): RoadPlanSaveRequest = RoadPlanSaveRequest(
    id = id,
    version = version,
    name = name,
    fieldId = fieldId,
    startLabel = startLabel,
    displayOriginLatitude = displayOriginLatitude,
    displayOriginLongitude = displayOriginLongitude,
    complete = true,
    features = features,
)

/**
 * A write is accepted as completing the draft only if the server bumped the version past the one
 * sent and the counts match exactly.
 */
internal fun RoadPlanWriteResult.confirmsCompleteDraft(draft: RoadPlanDraft): Boolean =
    id == draft.id &&
        version > draft.version &&
        status == "completed" &&
        featureCount == draft.features.size &&
        pointCount == draft.pointCount &&
        projectCount == draft.projectCount

/**
 * Stricter than the write-result check: every identity field and the full feature list must equal
 * the draft.
 */
internal fun RoadPlanDetail.confirmsCompletedDraft(draft: RoadPlanDraft): Boolean =
    id == draft.id &&
        version > draft.version &&
        status == "completed" &&
        clientCreateId == draft.clientCreateId &&
        subject == draft.subject &&
        fieldId == draft.fieldId &&
        name == draft.name &&
        startLabel == draft.startLabel &&
        displayOriginLatitude == draft.displayOriginLatitude &&
        displayOriginLongitude == draft.displayOriginLongitude &&
        featureCount == draft.features.size &&
        pointCount == draft.pointCount &&
        projectCount == draft.projectCount &&
        features == draft.features

internal fun RoadPlanDetail.toWriteResult(): RoadPlanWriteResult = RoadPlanWriteResult(
    id = id,
    version = version,
    status = status,
    distanceMeters = distanceMeters,
    startLatitude = startLatitude,
    startLongitude = startLongitude,
    featureCount = featureCount,
    pointCount = pointCount,
    projectCount = projectCount,
    sourceMode = sourceMode,
    rtkQualityMode = rtkQualityMode,
)
