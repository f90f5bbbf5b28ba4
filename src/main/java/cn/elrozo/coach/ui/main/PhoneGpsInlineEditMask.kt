/*
 * Overlay editor for one inline edit. It renders the PhoneGpsInlineEditState held by the view
 * model and sends every change straight back through view-model calls, keeping only the text of
 * the voice fields locally. Each step of the edit gets a title, a voice switch and field, and
 * recapture and delete buttons. Below them come the recapture accuracy, the project tiles, the
 * road tip choices, the edit's message, and the cancel and confirm pair.
 * phoneGpsEditorProjectOptions decides whether project tiles are offered at all.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.PhoneGpsEditableVoiceTemplate

/**
 * The projects an inline edit may move its point to: any, for a project point or an unassigned
 * GPS point; none for a road tip or the route finish, which cannot take a project.
 */
internal fun phoneGpsEditorProjectOptions(
    projectOptions: List<PhoneGpsProjectOption>,
    edit: PhoneGpsInlineEditState,
): List<PhoneGpsProjectOption> =
    if (edit.isProject || edit.isUnassignedGps) projectOptions else emptyList()

/**
 * Covers the workspace while one step is edited: its voice, the project or road tip it belongs
 * to, a recapture at the current fix, deletion, and confirm or cancel. Nothing reaches the route
 * until the edit is confirmed.
 */
@Composable
internal fun PhoneGpsInlineEditMask(
    edit: PhoneGpsInlineEditState,
    projectOptions: List<PhoneGpsProjectOption>,
    standardVoices: List<PhoneGpsEditableVoiceTemplate>,
    compactScale: Float,
    viewModel: PhoneGpsCollectionViewModel,
    modifier: Modifier = Modifier,
) {
    // One size for all body text: 13sp at scale 1.
    val textSize = (13f * compactScale).sp
    Box(
        modifier
            .background(Color(0xB3000000))
            // Taps on the mask stay here, so the workspace below cannot be used mid-edit.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        // The panel takes 86% of the width and scrolls on its own, so long edits still fit on
        // small screens.
        Column(
            Modifier
                .fillMaxWidth(0.86f)
                .background(Color(0xFF222B33), RoundedCornerShape(8.dp))
                .verticalScroll(rememberScrollState())
                .padding((12f * compactScale).dp),
            verticalArrangement = Arrangement.spacedBy((6f * compactScale).dp),
        ) {
            Text("编辑步骤", color = PhoneGpsYellow, fontSize = (15f * compactScale).sp)
            edit.steps.forEach { step ->
                val selected = step.routeStepId == edit.selectedStepId
                // A one-step rail entry is built only to reuse phoneGpsRailTitle, so titles match
                // the rail. It must hold exactly one step because that function calls single().
                val title = PhoneGpsRouteRailEntry(step.routeStepId, step.order, 0, listOf(step)).phoneGpsRailTitle()
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Tapping a title selects that step in the edit, and the selected title is
                    // drawn in the accent colour.
                    Text(
                        title,
                        color = if (selected) PhoneGpsYellow else Color.White,
                        fontSize = textSize,
                        modifier = Modifier.weight(1f).clickable { viewModel.selectInlineEditStep(step.routeStepId) },
                    )
                    // Toggling keeps the step's current text, so switching voice off and on again
                    // does not lose it.
                    Switch(
                        checked = step.voice.enabled,
                        onCheckedChange = { enabled -> viewModel.updateInlineEditVoice(step.routeStepId, enabled, step.voice.text) },
                    )
                }
                // The text field is shown only while voice is on for the step.
                if (step.voice.enabled) {
                    // The field keeps its own text while typing; each change is sent on to the edit.
                    // A picked road tip template changes the key, so its text replaces the field's.
                    val text = remember(step.routeStepId, step.voice.templateKey) { mutableStateOf(step.voice.text.orEmpty()) }
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = {
                            text.value = it
                            viewModel.updateInlineEditVoice(step.routeStepId, true, it)
                        },
                        label = { Text("语音") },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Recapture is offered only for steps that already have a location.
                    if (step.location != null) {
                        TextButton(onClick = { viewModel.requestInlineRecapture(step.routeStepId) }) { Text("重采", fontSize = textSize) }
                    }
                    // When the edit is of a route finish, delete is hidden for every step.
                    if (!edit.isRouteFinish) {
                        TextButton(onClick = { viewModel.deleteInlineEditStep(step.routeStepId) }) {
                            Text("删除", color = Color(0xFFE57373), fontSize = textSize)
                        }
                    }
                }
            }
            // Shown once a recapture has produced a candidate, with the new and the original
            // accuracy to one decimal; 3.26 and 8.0 show as ±3.3m and ±8.0m.
            edit.recaptureCandidate?.let { candidate ->
                Text(
                    "新定位 ±${"%.1f".format(candidate.replacement.accuracyMeters)}m（原 ±${"%.1f".format(candidate.original.accuracyMeters)}m）",
                    color = PhoneGpsMuted,
                    fontSize = textSize,
                )
            }
            // Empty when phoneGpsEditorProjectOptions excludes this kind of step, which hides the
            // heading as well.
            if (projectOptions.isNotEmpty()) {
                Text("考试项目", color = PhoneGpsMuted, fontSize = textSize)
                // Five tiles per row, with blank fillers so a short last row keeps equal widths.
                // The tile equal to targetItemId is highlighted.
                projectOptions.chunked(5).forEach { row ->
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        row.forEach { option ->
                            val selected = option.spec.itemId == edit.targetItemId
                            Text(
                                option.displayName,
                                color = if (selected) Color.Black else Color.White,
                                fontSize = textSize,
                                maxLines = 1,
                                modifier = Modifier
                                    .weight(1f)
                                    .background(if (selected) PhoneGpsYellow else Color(0xFF2A343E), RoundedCornerShape(6.dp))
                                    .clickable { viewModel.setInlineEditProject(option.spec.itemId) }
                                    .padding(6.dp),
                            )
                        }
                        repeat(5 - row.size) { Text("", Modifier.weight(1f)) }
                    }
                }
            }
            // Road tips are listed only when the edit allows an association and templates exist. A
            // tap sends both the key and the text; the new key then resets the remembered voice
            // field above.
            if (edit.canChooseAssociation && standardVoices.isNotEmpty()) {
                Text("道路提示", color = PhoneGpsMuted, fontSize = textSize)
                standardVoices.forEach { template ->
                    Text(
                        template.text.orEmpty(),
                        color = Color.White,
                        fontSize = textSize,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { viewModel.setInlineEditStandalone(template.templateKey, template.text.orEmpty()) }
                            .padding(vertical = 4.dp),
                    )
                }
            }
            // While an edit is open, the same message also replaces the screen message in the top
            // bar.
            if (edit.message.isNotBlank()) Text(edit.message, color = PhoneGpsMuted, fontSize = textSize)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // Both actions are handled by the view model; the only local state is the voice
                // field text, which is keyed on step and template.
                TextButton(onClick = viewModel::cancelInlineEdit) { Text("取消", color = PhoneGpsMuted) }
                TextButton(onClick = viewModel::applyInlineEdit) { Text("确认修改", color = PhoneGpsYellow) }
            }
        }
    }
}
