package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsEditableVoiceTemplate
import cn.elrozo.coach.data.road.PhoneGpsLocationFact
import cn.elrozo.coach.data.road.PhoneGpsRouteContinuation
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftStorage
import cn.elrozo.coach.data.road.PhoneGpsRouteProjectSpec
import cn.elrozo.coach.data.road.PhoneGpsRouteStep
import cn.elrozo.coach.data.road.PhoneGpsRouteSubmitResult
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary
import cn.elrozo.coach.data.road.PhoneGpsVoice
import cn.elrozo.coach.data.road.defaultPhoneGpsVoiceTemplates
import cn.elrozo.coach.data.road.toRouteLocationFact
import cn.elrozo.coach.location.PhoneGpsAvailabilityState
import cn.elrozo.coach.location.PhoneGpsDisplayMotionState
import cn.elrozo.coach.location.PhoneGpsMeasurement
import cn.elrozo.coach.location.phoneGpsDistanceMeters
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PhoneGpsCollectionViewModel private constructor(
    private val repository: PhoneGpsRouteRepository?,
    private val voiceSettings: VoiceSettingsStore?,
    private val draftStorage: PhoneGpsRouteDraftStorage?,
    private val nowMs: () -> Long,
) : ViewModel() {
    private val mutableState = MutableStateFlow(PhoneGpsCollectionUiState())

    private fun commitCapture(
        target: PhoneGpsCaptureTarget,
        measurement: PhoneGpsMeasurement,
    ) {
        val route = editableRoute()
        val stepId = UUID.randomUUID().toString()
        // The sequence of 0 is a placeholder; reorder assigns the real position before the route
        // is stored.
        val step = when (target) {
            is PhoneGpsCaptureTarget.Standalone -> PhoneGpsRouteStep(
                routeStepId = stepId,
                sequence = 0,
                type = "standalone_voice",
                templateKey = target.templateKey,
                voice = target.voice,
                location = measurement.toRouteLocationFact(),
            )
            is PhoneGpsCaptureTarget.Project -> PhoneGpsRouteStep(
                routeStepId = stepId,
                sequence = 0,
                type = "project_anchor",
                projectId = target.projectId,
                itemId = target.spec.itemId,
                projectName = target.spec.name,
                functionName = target.spec.functionName,
                mode = target.mode,
                role = target.role,
                voice = target.voice,
                location = measurement.toRouteLocationFact(),
            )
            PhoneGpsCaptureTarget.Unassigned -> PhoneGpsRouteStep(
                routeStepId = stepId,
                sequence = 0,
                type = "unassigned_gps",
                voice = target.voice,
                location = measurement.toRouteLocationFact(),
            )
        }
        // A manual finish step must stay last, so it is split off and re-appended after the new
        // step; reorder then renumbers the whole list from 1.
        val manualFinishSteps = route.routeSteps.filter {
            it.type == "route_finish_manual"
        }
        val baseSteps = route.routeSteps.filterNot {
            it.type == "route_finish_manual"
        }
        val updatedRoute = route.copy(
            routeSteps = reorder(baseSteps + step + manualFinishSteps),
            updatedAt = nowMs(),
        )
        val current = mutableState.value
        // Only a display position taken while stationary or starting is kept as the anchor for the
        // new step; while moving the displayed fix lags the vehicle, so no anchor is stored.
        val displayAnchor = if (
            current.displayMotionState in setOf(
                PhoneGpsDisplayMotionState.STATIONARY,
                PhoneGpsDisplayMotionState.STARTING,
            )
        ) {
            current.displayMeasurement?.toRouteLocationFact()
        } else {
            null
        }
        updateRoute(
            updatedRoute,
            if (target is PhoneGpsCaptureTarget.Unassigned) {
                "GPS 点已保存，请在左侧添加语音或关联项目"
            } else {
                "路线步骤已保存"
            },
            displayAnchor?.let { stepId to it },
        )
        // Runs after updateRoute so the candidate search sees the route with the new step and its
        // message replaces the saved-step message.
        offerContinuation(stepId)
    }

    private fun offerContinuation(stepId: String) {
        val route = editableRoute()
        // Continuation is only looked for on a route continued from an older route.
        if (route.continuationSource == null) return
        val candidate = PhoneGpsRouteContinuation.findCandidate(route, stepId)
        mutableState.update {
            it.copy(
                continuationCandidate = candidate,
                message = if (candidate == null) {
                    "暂未找到可自动接续的位置；可继续采集，或增加一个自定义过渡点后重试"
                } else {
                    "发现可接回旧线路的“${candidate.projectName}”"
                },
            )
        }
    }

    private fun mutate(
        message: String,
        transform: PhoneGpsEditableRoute.() -> PhoneGpsEditableRoute,
    ) {
        // Every mutation stamps updatedAt, so edits reorder the summary list even when the
        // transform leaves the timestamp alone.
        val updated = editableRoute().transform().copy(updatedAt = nowMs())
        updateRoute(
            route = updated,
            message = message,
        )
    }

    private fun persistRoute(route: PhoneGpsEditableRoute) {
        draftStorage?.save(route)
    }

    private fun updateRoute(
        route: PhoneGpsEditableRoute,
        message: String,
        displayAnchor: Pair<String, PhoneGpsLocationFact>? = null,
    ) {
        // The draft is saved before the UI state changes; with no draft storage nothing is
        // persisted and only memory is updated.
        persistRoute(route)
        mutableState.update {
            val routeStepIds = route.routeSteps.map { step -> step.routeStepId }.toSet()
            // Anchors of steps that no longer exist are dropped, so the map never holds ids absent
            // from the route.
            val displayAnchors = it.displayAnchors.filterKeys(routeStepIds::contains).toMutableMap()
            if (displayAnchor != null) displayAnchors[displayAnchor.first] = displayAnchor.second
            it.copy(
                activeRoute = route,
                displayAnchors = displayAnchors,
                summaries = (it.summaries.filterNot { summary ->
                    summary.routeUuid == route.routeUuid
                } + route.toLocalSummary()).sortedByDescending { summary -> summary.updatedAtMs },
                selectedAnchorStepId = it.selectedAnchorStepId?.takeIf(routeStepIds::contains),
                message = message,
                notices = emptyList(),
                selectedNotice = null,
            )
        }
    }

    /**
     * Throws when no route is open, so every edit path requires an active route.
     */
    private fun editableRoute(): PhoneGpsEditableRoute = mutableState.value.activeRoute
        ?: error("请先打开手机 GPS 线路")

    private fun availableMeasurement(): PhoneGpsMeasurement? {
        val gps = mutableState.value.gps
        // A measurement counts only while GPS is AVAILABLE; otherwise the reason is shown, or a
        // default message when it is blank, and null is returned.
        return gps.measurement?.takeIf { gps.state == PhoneGpsAvailabilityState.AVAILABLE }
            ?: run {
                mutableState.update { state -> state.copy(message = gps.reason.ifBlank { "暂无可用 GPS 测量" }) }
                null
            }
    }

    private fun PhoneGpsEditableRoute.template(key: String?): PhoneGpsEditableVoiceTemplate? =
        voiceTemplates.firstOrNull { it.templateKey == key }

    private fun PhoneGpsEditableRoute.defaultVoiceFor(
        spec: PhoneGpsRouteProjectSpec,
        role: String,
    ): PhoneGpsVoice {
        // The end role uses the end template when the spec has one; every other role, and an end
        // without one, uses the start template.
        val templateKey = if (role == "end") {
            spec.endTemplateKey
        } else {
            null
        } ?: spec.startTemplateKey
        val template = template(templateKey)
        val fallback = defaultPhoneGpsVoiceTemplates().firstOrNull { it.templateKey == templateKey }
        // Route templates win over built-in defaults; with neither, the voice is disabled and has
        // no text.
        val enabled = template?.enabled ?: fallback?.defaultEnabled ?: false
        // Text is kept only when the voice is enabled and the text is not blank, so a disabled
        // voice never carries text.
        val text = (template?.text ?: fallback?.defaultVoiceText)
            ?.takeIf { enabled && it.isNotBlank() }
        return PhoneGpsVoice(enabled = enabled, text = text,
            templateKey = template?.templateKey ?: fallback?.templateKey ?: templateKey,
            templateVersion = template?.version ?: fallback?.version)
    }

    // A project is incomplete when it has a start anchor but no end anchor yet.
    private fun PhoneGpsEditableRoute.incompleteProject(itemId: Int): Pair<String, List<PhoneGpsRouteStep>>? =
        routeSteps.filter { it.itemId == itemId && it.projectId != null }
            .groupBy { it.projectId.orEmpty() }
            .entries
            .firstOrNull { entry ->
                entry.value.any { it.role == "start" } &&
                    entry.value.none { it.role == "end" }
            }?.toPair()

    /**
     * Text is trimmed first, so whitespace-only text becomes null.
     */
    private fun PhoneGpsEditableVoiceTemplate.toVoice(): PhoneGpsVoice = PhoneGpsVoice(
        enabled = enabled,
        text = text?.trim()?.takeIf { enabled && it.isNotBlank() },
        templateKey = templateKey,
        templateVersion = version,
    )

    // Keeps only the last manual finish step, moves it to the end and renumbers from 1.
    private fun reorder(steps: List<PhoneGpsRouteStep>): List<PhoneGpsRouteStep> =
        (steps.filterNot { it.type == "route_finish_manual" } +
            steps.filter { it.type == "route_finish_manual" }.takeLast(1))
            .mapIndexed { index, step ->
                step.copy(sequence = index + 1)
            }

    /**
     * Track points are recorded for routes never submitted to the server and for routes continuing
     * an older one.
     */
    private fun shouldRecordTrack(route: PhoneGpsEditableRoute): Boolean =
        route.serverId == null || route.continuationSource != null

    private fun PhoneGpsEditableRoute.toSummary(
        result: PhoneGpsRouteSubmitResult,
    ): PhoneGpsRouteSummary {
        val locations = routeSteps.mapNotNull { it.location }
        // Distance sums consecutive track points, not steps; for example points A, B, C give
        // d(A,B) + d(B,C), and a track of 0 or 1 points gives 0.
        val distanceMeters = trackPath.zipWithNext().sumOf { (from, to) ->
            phoneGpsDistanceMeters(from.latitude, from.longitude, to.latitude, to.longitude)
        }
        return PhoneGpsRouteSummary(
            id = result.id,
            routeUuid = routeUuid,
            fieldId = fieldId,
            routeName = name,
            sourcePlatform = "phone_gps",
            routeType = "km3_phone_gps_route",
            contractVersion = 3,
            coordinateSystem = "wgs84",
            status = result.status,
            version = result.version,
            sha256 = result.sha256,
            distanceMeters = distanceMeters,
            trackPointCount = trackPath.size,
            stepCount = routeSteps.count { it.location != null },
            projectCount = routeSteps.mapNotNull { it.projectId }.distinct().size,
            updatedAtMs = result.updatedAt,
        )
    }
}
