package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftScan
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary
import cn.elrozo.coach.data.road.PhoneGpsRouteValidationIssue
import cn.elrozo.coach.data.road.PhoneGpsVoiceTemplate
import cn.elrozo.coach.data.road.defaultPhoneGpsVoiceTemplates
import cn.elrozo.coach.location.PhoneGpsDisplaySnapshot
import cn.elrozo.coach.location.phoneGpsDistanceMeters

internal fun PhoneGpsCollectionUiState.withDisplaySnapshot(
    snapshot: PhoneGpsDisplaySnapshot
): PhoneGpsCollectionUiState {
    // Anchors and the selection only survive for steps that still exist in the route or inline edit.
    val validStepIds = (activeRoute?.routeSteps.orEmpty().map { it.routeStepId } +
        inlineEdit?.steps.orEmpty().map { it.routeStepId }).toSet()
    return copy(
        displayMeasurement = snapshot.displayMeasurement,
        displayAccuracyMeters = snapshot.displayAccuracyMeters,
        trailSegments = snapshot.trailSegments,
        displayState = snapshot.state,
        directionDegrees = snapshot.directionDegrees,
        displayReason = snapshot.reason,
        displayAnchors = displayAnchors.filterKeys(validStepIds::contains),
        selectedAnchorStepId = selectedAnchorStepId?.takeIf(validStepIds::contains)
    )
}

internal fun PhoneGpsEditableRoute.validationStepId(
    issues: List<PhoneGpsRouteValidationIssue>
): String? {
    // Only the first issue is mapped to a step; an empty list or a path with neither pattern
    // yields null.
    val path = issues.firstOrNull()?.path.orEmpty()
    val index = Regex("""route_steps\[(\d+)]""").find(path)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
    // A step index takes precedence; an out-of-range index gives null without trying the project
    // id.
    if (index != null) return routeSteps.getOrNull(index)?.routeStepId

    // Falls back to the first step whose projectId matches, e.g. "project[p7]" selects the
    // earliest step with projectId "p7".
    val projectId = Regex("""project\[([^]]+)]""").find(path)
        ?.groupValues
        ?.getOrNull(1)
    return projectId?.let { id -> routeSteps.firstOrNull { it.projectId == id }?.routeStepId }
}

internal fun mergeVoiceTemplates(
    remote: List<PhoneGpsVoiceTemplate>
): List<PhoneGpsVoiceTemplate> {
    val defaults = defaultPhoneGpsVoiceTemplates()
    // On duplicate keys from the server the first entry wins.
    val remoteByKey = remote.distinctBy { it.templateKey }.associateBy { it.templateKey }
    val defaultKeys = defaults.map { it.templateKey }.toSet()
    // Defaults keep their order with server overrides in place; server-only templates are appended
    // after them.
    return defaults.map { remoteByKey[it.templateKey] ?: it } +
        remote.filter { it.templateKey !in defaultKeys }
}

/**
 * Distance and point count prefer the recorded track and fall back to the step locations when the
 * track is empty; steps without a location are skipped.
 */
internal fun PhoneGpsEditableRoute.toLocalSummary(): PhoneGpsRouteSummary {
    val anchors = routeSteps.mapNotNull { it.location }
    val trackDistance = trackPath.zipWithNext().sumOf { (from, to) ->
        phoneGpsDistanceMeters(from.latitude, from.longitude, to.latitude, to.longitude)
    }
    val anchorDistance = anchors.zipWithNext().sumOf { (from, to) ->
        phoneGpsDistanceMeters(from.latitude, from.longitude, to.latitude, to.longitude)
    }
    return PhoneGpsRouteSummary(
        id = serverId ?: 0L,
        routeUuid = routeUuid,
        fieldId = fieldId,
        name = name,
        sourceSystem = "phone_gps",
        trackType = "km3_phone_gps_route",
        trackVersion = 3,
        coordinateSystem = "wgs84",
        status = serverStatus ?: "draft",
        version = serverVersion,
        checksum = "",
        distanceMeters = if (trackPath.isNotEmpty()) trackDistance else anchorDistance,
        pointCount = if (trackPath.isNotEmpty()) trackPath.size else anchors.size,
        measurementCount = anchors.size,
        projectCount = routeSteps.mapNotNull { it.projectId }.distinct().size,
        updatedAt = updatedAtMs
    )
}

internal fun mergeSummaries(
    remote: List<PhoneGpsRouteSummary>,
    local: PhoneGpsRouteDraftScan?
): List<PhoneGpsRouteSummary> {
    val localRoutes = local?.routes.orEmpty().associateBy { it.routeUuid }
    // A local draft replaces the server entry with the same routeUuid, so unsaved edits show in
    // the list.
    return (remote.filter { it.routeUuid !in localRoutes } +
        localRoutes.values.map(PhoneGpsEditableRoute::toLocalSummary))
        .distinctBy { it.routeUuid }
        .sortedByDescending { it.updatedAt }
}
