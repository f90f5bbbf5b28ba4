package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import cn.elrozo.coach.data.road.PhoneGpsEditableVoiceTemplate
import cn.elrozo.coach.data.road.phoneGpsRouteProjectCatalog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.util.UUID

class PhoneGpsCollectionViewModel(
    private val nowMs: () -> Long,
) : ViewModel() {
    private val mutableState = MutableStateFlow(PhoneGpsCollectionUiState())
    val state: StateFlow<PhoneGpsCollectionUiState> = mutableState

    private fun applyInlineEditNow() {
        val current = mutableState.value
        require(!current.submitting) { "线路正在发布，请稍候" }
        val edit = current.inlineEdit ?: return
        val route = editableRoute()
        var replacement = edit.steps
        // One edit holds at most one GPS point, which lets the project and recapture steps below
        // use single and firstOrNull.
        require(replacement.size <= 1) { "点位编辑事务只能包含一个 GPS 点" }
        if (edit.isProject && replacement.isNotEmpty()) {
            val spec = phoneGpsRouteProjectCatalog.firstOrNull { it.itemId == edit.targetItemId }
                ?: error("项目不在手机 GPS 项目矩阵")
            val source = replacement.single()
            // Point projects keep the captured step's item fields and only force type and role;
            // two-point projects take type, item and category from the catalog.
            val normalized = if (spec.mode == "point") {
                source.copy(
                    type = "point",
                    role = "point",
                )
            } else {
                require(source.role in setOf("start", "end")) { "双点项目缺少有效角色" }
                source.copy(
                    type = spec.mode,
                    itemId = spec.itemId,
                    itemName = spec.name,
                    category = spec.functionName,
                )
            }
            replacement = listOf(normalized)
        }
        edit.recaptureCandidate?.let { candidate ->
            val original = replacement.firstOrNull { it.routeStepId == candidate.routeStepId }
                ?: error("重采目标已被删除")
            // The candidate is rejected if the step's location changed after the candidate was
            // made, so a stale capture never overwrites newer data.
            require(original.location == candidate.original) { "重采目标已发生变化，请重新取得候选" }
            replacement = replacement.map { step ->
                if (step.routeStepId == candidate.routeStepId) step.copy(location = candidate.replacement) else step
            }
        }
        // A disabled voice on a route finish or standalone voice step removes the step.
        if (replacement.firstOrNull()?.voice?.enabled == false &&
            (edit.isRouteFinish ||
                replacement.firstOrNull()?.type == "standalone_voice")
        ) {
            // An empty replacement means the source step is deleted and nothing is inserted in its
            // place.
            replacement = emptyList()
        }
        replacement.forEachIndexed { index, step ->
            require(!step.voice.enabled || !step.voice.text.isNullOrBlank()) {
                "第${index + 1}个步骤启用语音但文本为空"
            }
        }
        // The edited step is removed and its replacement inserted where it stood; with no source
        // step found, the replacement goes to the end, before any manual route finish.
        val sources = setOf(edit.sourceStepId)
        // Manual route finish steps are pulled out here so that the finish kept in the tail always
        // ends the list, wherever it sat before.
        val withoutRouteFinish = route.routeSteps.filterNot { it.type == "route_finish_manual" }
        // Only the latest manual route finish that is not being replaced stays at the end.
        val tail = route.routeSteps
            .filter { it.type == "route_finish_manual" && it.routeStepId !in sources }
            .takeLast(1)
        val sourceSetIndex = withoutRouteFinish.indexOfFirst { it.routeStepId in sources }
        val insertAt = sourceSetIndex.takeIf { it >= 0 } ?: withoutRouteFinish.size
        val active = withoutRouteFinish
            .filterNot { it.routeStepId in sources }
            .toMutableList()
        // The index was taken before the source step was removed, so it can equal the shortened
        // list's size; the clamp keeps the insert in range.
        active.addAll(insertAt.coerceIn(0, active.size), replacement)
        val updated = route.copy(
            routeSteps = reorder(active + tail),
            updatedAt = nowMs(),
        )
        persistRoute(updated)
        // The selection and display anchors are kept only for steps that still exist after the
        // save; a recaptured step's anchor moves to its new location.
        val selected = edit.selectedStepId?.takeIf { id -> updated.routeSteps.any { it.routeStepId == id } }
        val anchors = mutableState.value.displayAnchors.filterKeys { id ->
            updated.routeSteps.any { it.routeStepId == id }
        }.toMutableMap()
        edit.recaptureCandidate?.let { candidate ->
            anchors[candidate.routeStepId] = candidate.replacement
        }
        // The route's summary is replaced and the list re-sorted newest first; the update works on
        // the latest state rather than the snapshot read at the start.
        mutableState.update { latest ->
            latest.copy(
                summaries = latest.summaries
                    .filterNot { it.routeUuid == updated.routeUuid }
                    .plus(updated.toLocalSummary())
                    .sortedByDescending { it.updatedAt },
                editableRoute = updated,
                inlineEdit = null,
                selectedAnchorStepId = selected,
                displayAnchors = anchors,
                message = "路线编辑已确认并保存",
                recaptureCandidates = emptyList(),
                missingLocationMessage = null,
            )
        }
    }

    private fun cancelInlineEditNow() {
        val sourceStep = mutableState.value.inlineEdit?.sourceStepId
        // The selection is cleared only if it pointed at the step being edited; any other
        // selection survives the cancel.
        mutableState.update { current ->
            current.copy(
                inlineEdit = null,
                selectedAnchorStepId = current.selectedAnchorStepId
                    ?.takeUnless { it == sourceStep },
                message = "已取消编辑，线路未改变",
            )
        }
    }

    private fun captureGpsNow(command: PhoneGpsCollectionCommand.CaptureGps) {
        require(mutableState.value.inlineEdit == null) { "请先确认或取消当前编辑" }
        val itemId = command.itemId
        if (itemId == null) {
            beginCapture(PhoneGpsCaptureTarget.Unassigned)
            return
        }
        val route = editableRoute()
        val spec = phoneGpsRouteProjectCatalog.firstOrNull { it.itemId == itemId }
            ?: error("项目不在手机 GPS 项目矩阵")
        // A range project with an open group is finished by this capture as its end point, reusing
        // that group's id; otherwise a new group starts with a random id.
        val pending = if (spec.mode != "point") incompleteProject(route, spec.itemId) else null
        val eventType = when {
            spec.mode == "point" -> "point"
            pending == null -> "start"
            else -> "end"
        }
        val templateKey = if (eventType == "end") {
            spec.endTemplateKey ?: error("项目没有结束模板")
        } else {
            spec.startTemplateKey
        }
        val voiceTemplate = template(route, templateKey) ?: error("缺少语音模板：$templateKey")
        val target = PhoneGpsCaptureTarget.Project(
            voice = toVoice(voiceTemplate),
            itemGroupId = pending?.first ?: UUID.randomUUID().toString(),
            spec = spec,
            endType = if (spec.mode == "point") "point" else if (spec.mode == "zone_range") "zone_range" else "range",
            role = eventType,
        )
        beginCapture(target)
    }

    private fun captureStandaloneNow(command: PhoneGpsCollectionCommand.CaptureStandalone) {
        require(mutableState.value.inlineEdit == null) { "请先确认或取消当前编辑" }
        val route = editableRoute()
        // Custom text overrides the named template and is always enabled; in both cases the voice
        // must be enabled and non-blank before capture starts.
        val templateValue = command.customText?.let { text ->
            PhoneGpsEditableVoiceTemplate(
                templateKey = "custom_voice",
                context = "standalone_voice",
                eventType = "point",
                enabled = true,
                text = text.trim(),
            )
        } ?: template(route, command.templateKey)
            ?: error("道路提示模板不存在")
        require(templateValue.enabled && !templateValue.text.isNullOrBlank()) { "道路提示语音不能为空" }
        beginCapture(PhoneGpsCaptureTarget.Standalone(toVoice(templateValue), templateValue.templateKey))
    }

    private fun beginCapture(target: PhoneGpsCaptureTarget) {
        // Nothing happens when no measurement is available yet.
        val measurement = availableMeasurement() ?: return
        require(!target.voice.enabled || !target.voice.text.orEmpty().isBlank()) { "启用语音时文本不能为空" }
        // Each GPS measurement may back at most one step, so the same fix cannot be captured
        // twice.
        require(
            editableRoute().routeSteps
                .mapNotNull { it.location?.measurementId }
                .none { it == measurement.measurementId }
        ) {
            "当前 GPS 测量已被其他步骤使用，请等待新的测量"
        }
        commitCapture(target, measurement)
    }
}
