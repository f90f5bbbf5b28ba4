package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import cn.elrozo.coach.data.road.defaultPhoneGpsVoiceTemplates
import cn.elrozo.coach.data.road.toRouteLocationFact
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class PhoneGpsCollectionViewModel : ViewModel() {
    private val mutableState = MutableStateFlow(PhoneGpsCollectionUiState())
    val state: StateFlow<PhoneGpsCollectionUiState> = mutableState.asStateFlow()

    /**
     * Deletion only changes the inline edit copy; the saved route is untouched until the edit is
     * confirmed.
     */
    private fun deleteInlineEditStepNow(routeStepId: String) {
        val inlineEdit = mutableState.value.inlineEdit ?: return
        // Route finish entries only carry voice, so deleting one is a programming error and
        // throws.
        require(!inlineEdit.isRouteFinish) { "手工线路结束只编辑语音" }
        if (inlineEdit.steps.none { it.routeStepId == routeStepId }) return
        val remainingSteps = inlineEdit.steps.filter { it.routeStepId != routeStepId }
        // When the selected step is deleted, fall back to the first remaining step.
        val nextSelectedStepId = inlineEdit.selectedStepId.takeUnless { it == routeStepId }
            ?: remainingSteps.firstOrNull()?.routeStepId
        // The snapshot read above is written back through update, so the new steps replace
        // whatever inlineEdit holds at update time.
        mutableState.update { state ->
            val recaptureCandidate = inlineEdit.recaptureCandidate
            state.copy(
                phoneGpsRouteSelectedStepId = nextSelectedStepId,
                inlineEdit = inlineEdit.copy(
                    steps = remainingSteps,
                    selectedStepId = nextSelectedStepId,
                    recaptureCandidate = recaptureCandidate.takeUnless { it?.routeStepId == routeStepId },
                    editMessage = "已删除当前 GPS 点，点击确认修改后才会写入线路"
                )
            )
        }
    }

    private fun updateInlineEditVoiceNow(command: PhoneGpsCollectionCommand.UpdateInlineEditVoice) {
        val inlineEdit = mutableState.value.inlineEdit ?: return
        val route = editableRoute()
        val step = inlineEdit.steps.firstOrNull { it.routeStepId == command.routeStepId } ?: return
        // Text used when a disabled voice is switched on without any text of its own.
        val template = step.voice.templateKey?.let { key ->
            route.template(key)?.text?.takeIf { it.isNotBlank() }
        } ?: defaultPhoneGpsVoiceTemplates().firstOrNull { it.templateKey == step.voice.templateKey }?.defaultVoiceText
        val nextText = when {
            // Turning the voice off discards its text entirely.
            !command.enabled -> null
            // A voice that is already on keeps the user's trimmed text even when blank, so
            // clearing the text is allowed; only switching a voice on falls back to the template.
            step.voice.enabled -> command.text?.trim()
            else -> command.text?.trim()?.takeIf { it.isNotBlank() } ?: template
        }
        val updatedSteps = inlineEdit.steps.map { current ->
            if (current.routeStepId != command.routeStepId) current
            else current.copy(voice = current.voice.copy(enabled = command.enabled, text = nextText))
        }
        mutableState.update { state ->
            state.copy(
                inlineEdit = inlineEdit.copy(
                    steps = updatedSteps,
                    editMessage = ""
                )
            )
        }
    }

    private fun requestInlineRecaptureNow(routeStepId: String) {
        val inlineEdit = mutableState.value.inlineEdit ?: return
        val selected = inlineEdit.steps.firstOrNull { it.routeStepId == routeStepId } ?: return
        val oldLocation = selected.location
        // Recapture replaces an existing point, so a step without a location is rejected with a
        // message instead of gaining one here.
        if (oldLocation == null) {
            mutableState.update { state ->
                state.copy(
                    inlineEdit = inlineEdit.copy(editMessage = "当前步骤没有 GPS 点，不能重采")
                )
            }
            return
        }
        val measurement = availableMeasurement()
        if (measurement == null) {
            mutableState.update { state ->
                state.copy(
                    inlineEdit = inlineEdit.copy(editMessage = state.gps.reason.ifBlank { "暂无可用 GPS 测量" })
                )
            }
            return
        }
        // A measurement already stored on this step would make the recapture a no-op, so a newer
        // measurement is required.
        if (measurement.measurementId == oldLocation.measurementId) {
            mutableState.update { state ->
                state.copy(
                    inlineEdit = inlineEdit.copy(editMessage = "请等待新的 GPS 测量后再重采")
                )
            }
            return
        }
        // Inline edit steps are checked by their edited locations, not the saved ones, so a point
        // freed by deleting or recapturing a step can be reused.
        val stepMeasurementIds = inlineEdit.steps.mapNotNull { it.location?.measurementId }.toSet()
        // Steps of the saved route that are not part of the inline edit must not already use this measurement.
        val usedElsewhere = editableRoute().routeSteps.asSequence()
            .filterNot { routeStep -> inlineEdit.steps.map { it.routeStepId }.contains(routeStep.routeStepId) }
            .mapNotNull { it.location?.measurementId }
            .any { it == measurement.measurementId }
        if (usedElsewhere || measurement.measurementId in stepMeasurementIds) {
            mutableState.update { state ->
                state.copy(
                    inlineEdit = inlineEdit.copy(editMessage = "当前 GPS 测量已被其他点位使用，请等待新测量")
                )
            }
            return
        }
        // Bumping anchorFocusRequest lets observers refocus on the step even when the selected id
        // is unchanged; the new location stays a candidate until the edit is saved.
        mutableState.update { state ->
            state.copy(
                phoneGpsRouteSelectedStepId = routeStepId,
                anchorFocusRequest = state.anchorFocusRequest + 1,
                inlineEdit = inlineEdit.copy(
                    selectedStepId = routeStepId,
                    recaptureCandidate = PhoneGpsRecaptureCandidate(
                        routeStepId,
                        oldLocation,
                        measurement.toRouteLocationFact()
                    ),
                    editMessage = "临时定位已刷新，保存修改后生效"
                )
            )
        }
    }
}
