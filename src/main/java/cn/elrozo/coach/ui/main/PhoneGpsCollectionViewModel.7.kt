package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import cn.elrozo.coach.data.road.PhoneGpsRouteContinuation
import cn.elrozo.coach.data.road.PhoneGpsVoice
import cn.elrozo.coach.data.road.getPhoneGpsRouteProjectCatalog
import cn.elrozo.coach.location.PhoneGpsTrackRecorder
import dagger.hilt.android.lifecycle.HiltViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.UUID
import javax.inject.Inject

@HiltViewModel
class PhoneGpsCollectionViewModel @Inject constructor(
    private val repository: PhoneGpsCollectionRepository,
    private val hdLaneAuthority: HdLaneAuthority,
    stateStore: PhoneGpsCollectionStateStore,
    permissionState: PhoneSurveyPermissionState,
    diagnostics: PhoneGpsPreflightDiagnostics
) : ViewModel() {
    private val nowMs: () -> Long = { System.currentTimeMillis() }
    private val mutableState = MutableStateFlow(
        PhoneGpsCollectionUiState(
            preflightState = PhoneGpsPreflightDiagnostics.PreflightState.Checking,
            activeSurveyTask = stateStore.activeSurveyTask(),
            activeTransfer = stateStore.activeTransfer(),
            permissionSnapshot = permissionState.permissionSnapshot
        )
    )
    val state: StateFlow<PhoneGpsCollectionUiState> = mutableState.asStateFlow()
    private val trackRecorder = PhoneGpsTrackRecorder(
        minDistanceMeters = MINIMUM_TRACK_ADVANCE_METERS,
        markerDistanceMeters = PhoneGpsProjectAssociationPolicy.PRIMARY_PROJECT_RADIUS_METERS
    )
    private var trackRecorderActiveRouteUuid: String? = null

    private fun confirmContinuationNow() {
        // Stitching reuses the old route's later segment; the recorder is reseeded from the
        // stitched path and its active route uuid cleared so the next fix does not extend the
        // pre-stitch track.
        mutableState.value.continuationCandidate?.let { candidate ->
            val repaired = PhoneGpsRouteContinuation.stitch(editableRoute(), candidate, nowMs())
            trackRecorder.seed(repaired.trackPath)
            trackRecorderActiveRouteUuid = null
            updateRoute(
                repaired,
                "部分重采接续完成，已复用旧线路后段"
            )
            mutableState.update { it.copy(continuationCandidate = null) }
        }
    }

    private fun rejectContinuationNow() {
        mutableState.update {
            it.copy(
                continuationCandidate = null,
                actionStatus = "已跳过当前接续点；可继续采集，或增加一个自定义过渡点后重试"
            )
        }
    }

    private fun cancelContinuationNow() {
        val cancelled = PhoneGpsRouteContinuation.cancel(editableRoute(), nowMs())
        trackRecorder.seed(cancelled.trackPath)
        // Clearing the uuid together with the reseed keeps the recorder from appending to the
        // partial re-collection that was just discarded.
        trackRecorderActiveRouteUuid = null
        updateRoute(cancelled, "已取消部分重采，旧线路已恢复")
        mutableState.update { it.copy(continuationCandidate = null) }
    }

    private fun moveTrackPointNow(command: PhoneGpsCollectionCommand.MoveTrackPoint) {
        // Map drags are rejected while an inline edit is open, since confirming that edit would
        // overwrite steps based on the route as it was when the edit began.
        require(mutableState.value.inlineEdit == null) { "请先确认或取消当前编辑" }
        val route = editableRoute()
        if (command.index !in route.trackPath.indices) return
        val trackPath = route.trackPath.toMutableList()
        val position = trackPath[command.index]
        // An exact-equality check skips edits that would only change the timestamp; any coordinate
        // difference counts as a move.
        if (command.latitude == position.latitude && command.longitude == position.longitude) return
        trackPath[command.index] = position.copy(
            latitude = command.latitude,
            longitude = command.longitude
        )
        // The recorder is reseeded with the edited path so later distance checks run from the
        // moved point, not the stale one.
        trackRecorder.seed(trackPath)
        updateRoute(
            route.copy(trackPath = trackPath, updatedAtEpochMillis = nowMs()),
            "轨迹描点已调整"
        )
    }

    private fun moveAnchorNow(command: PhoneGpsCollectionCommand.MoveAnchor) {
        require(mutableState.value.inlineEdit == null) { "请先确认或取消当前编辑" }
        val route = editableRoute()
        val index = route.routeSteps.indexOfFirst { it.routeStepId == command.routeStepId }
        if (index < 0) return
        val step = route.routeSteps[index]
        val existing = step.location ?: return
        // Snap the anchor to the closest recorded track point and take the bearing from the track there.
        val nearestTrackIndex = if (route.trackPath.isNotEmpty()) {
            PhoneGpsRouteContinuation.closestTrackIndex(
                route.trackPath,
                command.latitude,
                command.longitude
            )
        } else {
            null
        }
        val nearestTrack = nearestTrackIndex?.let { route.trackPath[it] }
        // The bearing follows the track tangent at the snapped point; with an empty track the step
        // keeps its old bearing and the raw dragged coordinates are used instead.
        val bearing = nearestTrackIndex?.let {
            PhoneGpsRouteContinuation.tangentBearing(route.trackPath, it)
        } ?: existing.bearingDegrees
        val candidateLocation = existing.copy(
            latitude = nearestTrack?.latitude ?: command.latitude,
            longitude = nearestTrack?.longitude ?: command.longitude,
            bearingDegrees = bearing
        )
        // Dropping a no-op move avoids bumping updatedAtEpochMillis and posting a status when the
        // snap lands on the same point.
        if (candidateLocation == existing) return
        val steps = route.routeSteps.toMutableList()
        steps[index] = step.copy(location = candidateLocation)
        updateRoute(
            route.copy(routeSteps = steps, updatedAtEpochMillis = nowMs()),
            "项目锚点位置已更新"
        )
    }

    private fun beginInlineEditNow(routeStepId: String) {
        require(!mutableState.value.submitting) { "线路正在发布，请稍候" }
        val existing = mutableState.value.inlineEdit
        if (existing == null) {
            val selected = editableRoute().routeSteps.firstOrNull { it.routeStepId == routeStepId }
                ?: error("路线步骤不存在")
            val edit = PhoneGpsInlineEditState(
                selected.routeStepId,
                selected.projectId,
                selected.type,
                selected.itemId,
                selected.itemId,
                selected.projectMode,
                listOf(selected),
                selected.routeStepId
            )
            mutableState.update {
                it.copy(
                    selectedRouteStepId = if (selected.location != null) selected.routeStepId else null,
                    anchorFocusRequest = it.anchorFocusRequest + 1,
                    inlineEdit = edit,
                    actionStatus = "",
                    validationIssues = emptyList(),
                    validationError = null
                )
            }
            return
        }
        // A second tap on a step already inside the open edit only moves the focus; a tap on any
        // other step is refused with a status and the open edit stays unchanged.
        if (existing.steps.any { it.routeStepId == routeStepId }) {
            selectInlineEditStepNow(routeStepId)
            return
        }
        mutableState.update {
            it.copy(
                actionStatus = "请先确认或取消当前编辑"
            )
        }
    }

    private fun selectInlineEditStepNow(routeStepId: String) {
        val edit = mutableState.value.inlineEdit ?: return
        if (edit.steps.none { it.routeStepId == routeStepId }) return
        val selectedStep = edit.steps.firstOrNull { it.routeStepId == routeStepId }
        val selectedLocation = selectedStep?.location
        val updatedEdit = edit.copy(
            targetRouteStepId = routeStepId,
            validationMessage = ""
        )
        mutableState.update {
            it.copy(
                selectedRouteStepId = if (selectedLocation != null) routeStepId else null,
                anchorFocusRequest = it.anchorFocusRequest + 1,
                inlineEdit = updatedEdit
            )
        }
    }

    private fun setInlineEditProjectNow(itemId: Int) {
        val edit = mutableState.value.inlineEdit ?: return
        require(edit.isProject || edit.isUnassignedGps) { "当前步骤不能切换考试项目" }
        val route = editableRoute()
        // Reselecting the current project is ignored, but an unassigned GPS point always goes
        // through, since it has no project yet.
        if (edit.isProject && edit.targetItemId == itemId) return
        val spec = getPhoneGpsRouteProjectCatalog().firstOrNull { it.itemId == itemId }
            ?: error("项目不在手机 GPS 项目矩阵")
        // The edit transaction covers exactly one GPS point; single() below would throw otherwise.
        require(edit.steps.size == 1) { "点位编辑事务只能包含一个 GPS 点" }
        val step = edit.steps.single()
        // A fresh project id is minted when the step had none, or when a step that belonged to a
        // multi-point project becomes a point project, so the old project's other anchor is not
        // left sharing an id with this point.
        val projectId = when {
            edit.projectId == null -> UUID.randomUUID().toString()
            spec.mode == "point" && step.projectMode != null && step.projectMode != "point" ->
                UUID.randomUUID().toString()
            else -> edit.projectId
        }
        // Point projects always take role "point"; otherwise an existing "start" or "end" role is
        // kept, and anything else, including a former "point", becomes "start".
        val role = when {
            spec.mode == "point" -> "point"
            step.role == "start" || step.role == "end" -> step.role
            else -> "start"
        }
        val updatedStep = step.copy(
            type = "project_anchor",
            projectId = projectId,
            itemId = spec.itemId,
            itemName = spec.name,
            functionName = spec.functionName,
            projectMode = spec.mode,
            role = role,
            standaloneVoice = defaultVoiceFor(route, spec, role)
        )
        val updatedEdit = edit.copy(
            projectId = projectId,
            targetItemId = spec.itemId,
            selectedProjectMode = spec.mode,
            steps = listOf(updatedStep),
            targetRouteStepId = updatedStep.routeStepId,
            selectionRequest = null,
            validationMessage = if (spec.mode == "point") {
                "已纠正当前 GPS 点的项目归属"
            } else {
                "已纠正当前 GPS 点；双点项目完整性将在发布前校验"
            }
        )
        mutableState.update {
            it.copy(
                selectedRouteStepId = updatedStep.routeStepId,
                inlineEdit = updatedEdit
            )
        }
    }

    private fun setInlineEditStandaloneNow(command: PhoneGpsCollectionCommand.SetInlineEditStandalone) {
        val edit = mutableState.value.inlineEdit ?: return
        require(edit.canChooseAssociation) { "只有待关联 GPS 点可以选择独立语音" }
        require(edit.steps.size == 1) { "独立语音一次只能关联一个 GPS 点" }
        val text = command.text.trim()
        // The length is counted after trimming and in UTF-16 chars, so 1000 Chinese characters
        // pass but surrogate pairs count twice.
        require(text.isNotBlank() && text.length <= 1_000) { "道路提示语音必须为1..1000个字符" }
        // The template version is recorded with the voice when the key resolves; an unknown key
        // leaves the version null while the key is still stored.
        val template = template(editableRoute(), command.templateKey)
        // Turning the point into a standalone voice clears every project field so it cannot still
        // be counted as part of a project anchor pair.
        val updatedStep = edit.steps.single().copy(
            type = "standalone_voice",
            projectId = null,
            itemId = null,
            itemName = null,
            functionName = null,
            projectMode = null,
            role = null,
            standaloneVoiceKey = command.templateKey,
            standaloneVoice = PhoneGpsVoice(
                true,
                text,
                command.templateKey,
                template?.version
            )
        )
        mutableState.update {
            it.copy(
                selectedRouteStepId = updatedStep.routeStepId,
                inlineEdit = edit.copy(
                    projectId = null,
                    targetItemId = null,
                    selectedProjectMode = null,
                    steps = listOf(updatedStep),
                    selectionRequest = null,
                    validationMessage = "已选择独立语音，确认修改后才会写入线路"
                )
            )
        }
    }
}
