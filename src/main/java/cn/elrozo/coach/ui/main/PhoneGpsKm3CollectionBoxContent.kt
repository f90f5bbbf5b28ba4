package cn.elrozo.coach.ui.main

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsRouteStep
import cn.elrozo.coach.location.RoadHardwareState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the screen's shared state holders so the KM3 collection layout can be composed from a
 * single call.
 */
private class PhoneGpsKm3CollectionBoxContent(
    private val route: PhoneGpsEditableRoute,
    private val state: PhoneGpsCollectionUiState,
    private val hardwareState: RoadHardwareState,
    private val viewModel: PhoneGpsCollectionViewModel,
    private val showTrack: MutableState<Boolean>,
    private val onBack: () -> Unit,
    private val projectOptions: List<PhoneGpsProjectOption>,
    private val selectedProjectId: MutableState<Int?>,
    private val customVoiceDialog: MutableState<Boolean>,
    private val trackAccessChecking: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val helpDialog: MutableState<Boolean>,
    private val continuationDialog: MutableState<Boolean>,
    private val cancelContinuationDialog: MutableState<Boolean>,
    private val saveDialog: MutableState<Boolean>,
    private val deleteTarget: MutableState<PhoneGpsRouteStep?>
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Scales the layout by available height against a 320dp baseline, kept within 0.88 to
        // 1.22. For example, 300dp gives 0.94, and 480dp would give 1.5 but is held at 1.22.
        val compactScale = (boxScope.maxHeight.value / 320f).coerceIn(0.88f, 1.22f)
        Column(Modifier.fillMaxSize()) {
            // While the track view is open, the top bar's trailing action returns to editing
            // instead of leaving.
            val topBarTrailingLabel = if (showTrack.value) "返回编辑" else "返回"
            PhoneGpsTopBar(
                route = route,
                state = state,
                hardwareState = hardwareState,
                trailingLabel = topBarTrailingLabel,
                compactScale = compactScale,
                onBack = {
                    when {
                        // Back closes the innermost layer first: an open inline edit, then the
                        // track view, and only then leaves the screen.
                        state.inlineEdit != null -> viewModel.cancelInlineEdit()
                        showTrack.value -> showTrack.value = false
                        else -> onBack()
                    }
                },
            )
            // Takes all of the height left below the top bar.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                if (showTrack.value) {
                    PhoneGpsTrackView(
                        route = route,
                        selectedProjectId = selectedProjectId.value,
                        compactScale = compactScale,
                        viewModel = viewModel,
                        modifier = Modifier.fillMaxSize(),
                    )
                } else {
                    val liveSelectedProjectId = selectedProjectId.value
                    // Each tap stores the result of nextPhoneGpsProjectSelection and also captures
                    // the tapped project at once.
                    val selectProject: (Int) -> Unit = { projectId ->
                        selectedProjectId.value = nextPhoneGpsProjectSelection(projectId)
                        viewModel.captureProject(projectId)
                    }
                    val deleteItem: (PhoneGpsRouteStep) -> Unit = { item ->
                        deleteTarget.value = item
                    }
                    // Clears any project selection before opening the custom voice dialog, so the
                    // custom entry is not tied to a project.
                    val openCustom: () -> Unit = {
                        selectedProjectId.value = null
                        customVoiceDialog.value = true
                    }
                    // Skip a new access check while one is still running.
                    val checkTrackAccess: () -> Unit = {
                        if (!trackAccessChecking.value) {
                            // The flag guard above prevents a second check from starting while one
                            // runs. The check itself is launched in the given scope and decides
                            // whether to switch to the track view.
                            scope.launch(block = PhoneGpsKm3TrackAccessCheck(viewModel, context, trackAccessChecking, showTrack))
                        }
                    }
                    val openHelp: () -> Unit = { helpDialog.value = true }
                    // One button serves two purposes: it starts a continuation when the route has
                    // no source, and otherwise offers to cancel it.
                    val openContinuation: () -> Unit = {
                        if (route.continuationSource == null) continuationDialog.value = true
                        else cancelContinuationDialog.value = true
                    }
                    val saveProject: () -> Unit = { saveDialog.value = true }
                    val canCancelContinuation = route.continuationSource != null
                    // A track can be viewed only once the route has a server id, a server version
                    // above zero and a non-empty track path.
                    val hasViewableTrack = route.serverId != null &&
                        route.serverVersion > 0 &&
                        route.trackPath.isNotEmpty()
                    PhoneGpsDefaultWorkspace(
                        route = route,
                        state = state,
                        hardwareState = hardwareState,
                        projectOptions = projectOptions,
                        selectedProjectId = liveSelectedProjectId,
                        compactScale = compactScale,
                        onSelectProject = selectProject,
                        onCaptureStandardVoice = viewModel::captureStandardVoice,
                        onDeleteItem = deleteItem,
                        onStartRecording = viewModel::startRecording,
                        onOpenCustomVoice = openCustom,
                        onShowTrack = checkTrackAccess,
                        onHelp = openHelp,
                        canCancelContinuation = canCancelContinuation,
                        hasViewableTrack = hasViewableTrack,
                        onContinuationOrCancel = openContinuation,
                        onSave = saveProject,
                    )
                }
                // Drawn after the workspace or track view inside the same Box, so the edit mask
                // covers whichever one is showing.
                state.inlineEdit?.let { edit ->
                    PhoneGpsInlineEditMask(
                        edit = edit,
                        projectOptions = phoneGpsEditorProjectOptions(projectOptions, edit),
                        standardVoices = route.voiceTemplates.filter {
                            // Only enabled standalone voice templates with non-blank text are
                            // offered, so an empty prompt cannot be chosen.
                            it.templateType == "standalone_voice" && it.enabled && !it.text.isNullOrBlank()
                        },
                        compactScale = compactScale,
                        viewModel = viewModel,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }
    }
}
