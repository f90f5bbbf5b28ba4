package cn.elrozo.coach.data.road

import cn.elrozo.coach.location.PhoneGpsMeasurement
import java.util.UUID

/**
 * A new, empty route with a UUID v4, the given templates and the manual route finish step, which
 * stays last whatever is captured.
 */
fun newPhoneGpsEditableRoute(
    displayName: String,
    defaultFieldId: Long,
    templateIds: List<PhoneGpsVoiceTemplate>,
    nowMs: Long,
): PhoneGpsEditableRoute {
    val templates = templateIds.map { it.toEditableTemplate() }
    val finish = templates.firstOrNull { it.templateType == "route_finish_manual" }
    return PhoneGpsEditableRoute(
        routeUuid = UUID.randomUUID().toString(),
        fieldId = defaultFieldId,
        name = displayName.trim(),
        routeSteps = listOf(
            PhoneGpsRouteStep(
                routeStepId = UUID.randomUUID().toString(),
                order = 1,
                type = "route_finish_manual",
                voice = PhoneGpsVoice(
                    enabled = finish?.enabled == true && !finish.text.isNullOrBlank(),
                    text = finish?.text?.takeIf { finish.enabled && it.isNotBlank() },
                    templateKey = finish?.templateKey,
                    templateVersion = finish?.version,
                ),
            )
        ),
        voiceTemplates = templates,
        createdAtMs = nowMs,
        updatedAtMs = nowMs,
    )
}

/**
 * Parses the published body into an editable route that remembers the server id, version and
 * status, so a later submit or delete names the version it started from.
 */
fun PhoneGpsRouteDetail.toEditableRoute(
    templates: List<PhoneGpsVoiceTemplate>,
    nowMs: Long,
): PhoneGpsEditableRoute {
    val route = PhoneGpsRouteJson.routeFromJson(bodyJson)
    return PhoneGpsEditableRoute(
        routeUuid = route.routeUuid,
        fieldId = route.fieldId,
        name = route.name,
        trackPath = route.trackPath,
        routeSteps = route.routeSteps,
        voiceTemplates = templates.map { it.toEditableTemplate() },
        createdAtMs = nowMs,
        updatedAtMs = nowMs,
        serverId = id,
        serverVersion = version,
        serverStatus = status,
    )
}

fun PhoneGpsMeasurement.toRouteLocationFact(): PhoneGpsLocationFact = PhoneGpsLocationFact(
    measurementId = measurementId,
    latitude = latitude,
    longitude = longitude,
    accuracyMeters = accuracyMeters,
    altitudeMeters = altitudeMeters,
    speedMetersPerSecond = speedMetersPerSecond,
    bearingDegrees = bearingDegrees,
    timeMs = timeMs,
    elapsedRealtimeNanos = elapsedRealtimeNanos,
)

private fun PhoneGpsVoiceTemplate.toEditableTemplate() = PhoneGpsEditableVoiceTemplate(
    templateKey = templateKey,
    templateType = templateType,
    itemId = itemId,
    functionName = functionName,
    stepRole = stepRole,
    enabled = defaultEnabled,
    text = defaultVoiceText,
    version = version,
)
