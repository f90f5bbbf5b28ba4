package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.PhoneGpsContinuationThresholds
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.road.RoadProjectItem
import cn.elrozo.coach.data.road.phoneGpsRouteProjectCatalog
import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Loads the project items and forwards user actions (capture, route steps, inline edits,
// continuation and saving) as commands to the queue.
class PhoneGpsCollectionViewModel(
    private val roadConfigRepository: RoadConfigRepository?,
    private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val mutableState = MutableStateFlow(PhoneGpsCollectionUiState())
    val state: StateFlow<PhoneGpsCollectionUiState> = mutableState

    /**
     * Runs at most once. The loading or loaded flag blocks repeat calls, and a failed load also
     * sets loaded, so it is not retried in this view model.
     */
    fun loadProjectItems() {
        val current = mutableState.value
        // The check is done before the coroutine sets the loading flag, so two calls made in the
        // same frame could both get past it.
        if (current.projectItemsLoading || current.projectItemsLoaded) return
        val repository = roadConfigRepository
        if (repository == null) {
            // Without a repository the local project catalog is shown as a preview.
            mutableState.update {
                // Ids are the catalog item ids as strings, so the later id filter and the distinct
                // check work the same on this preview list.
                it.copy(
                    projectItems = phoneGpsRouteProjectCatalog.map { spec ->
                        RoadProjectItem(spec.itemId.toString(), spec.name, spec.functionName, "", "", "")
                    },
                    projectItemsLoaded = true,
                    projectItemsError = "项目列表服务不可用（当前为本地预览）",
                )
            }
            return
        }
        // The loading flag is set inside the coroutine, so the screen shows loading only once the
        // launch has started.
        viewModelScope.launch {
            mutableState.update { it.copy(projectItemsLoading = true, projectItemsError = "") }
            runCatching {
                // The repository call runs on the given dispatcher, and any exception it throws is
                // caught here and shown as an error instead of failing the scope.
                withContext(ioDispatcher) { repository.loadProjectItems() }
            }.onSuccess { items ->
                mutableState.update { state ->
                    state.copy(
                        // Item 23 is left out and duplicate ids are dropped.
                        projectItems = items.asSequence()
                            .filterNot { it.id.toIntOrNull() == 23 }
                            .distinctBy { it.id }
                            .toList(),
                        projectItemsLoading = false,
                        projectItemsLoaded = true,
                        projectItemsError = "",
                    )
                }
            }.onFailure { error ->
                mutableState.update {
                    // Items already loaded are kept on failure. Only the loading flag is cleared
                    // and the error message is set, falling back to fixed text when the exception
                    // has no message.
                    it.copy(
                        projectItemsLoading = false,
                        projectItemsLoaded = true,
                        projectItemsError = error.message ?: "路考项目加载失败",
                    )
                }
            }
        }
    }

    /**
     * Every public action below only enqueues a command and does not touch the state here, so
     * commands apply in the order the calls are made.
     */
    fun open(routeUuid: String) {
        enqueue(PhoneGpsCollectionCommand.Open(routeUuid))
    }

    fun onGpsSnapshot(snapshot: PhoneGpsAdapterSnapshot) {
        enqueue(PhoneGpsCollectionCommand.Gps(snapshot))
    }

    fun moveTrackPoint(index: Int, latitude: Double, longitude: Double) {
        enqueue(PhoneGpsCollectionCommand.MoveTrackPoint(index, latitude, longitude))
    }

    fun moveAnchor(routeStepId: String, latitude: Double, longitude: Double) {
        enqueue(PhoneGpsCollectionCommand.MoveAnchor(routeStepId, latitude, longitude))
    }

    /**
     * The thresholds are wrapped as given, in meters and degrees, and no range check is done here.
     */
    fun beginContinuation(distanceMeters: Double, directionDegrees: Double) {
        enqueue(
            PhoneGpsCollectionCommand.BeginContinuation(
                PhoneGpsContinuationThresholds(distanceMeters, directionDegrees)
            )
        )
    }

    fun confirmContinuation() {
        enqueue(PhoneGpsCollectionCommand.ConfirmContinuation)
    }

    fun rejectContinuation() {
        enqueue(PhoneGpsCollectionCommand.RejectContinuation)
    }

    fun cancelContinuation() {
        enqueue(PhoneGpsCollectionCommand.CancelContinuation)
    }

    /**
     * A null item id captures a point not tied to a project, and captureProject passes an id
     * through this same command.
     */
    fun captureGps(itemId: Int? = null) {
        enqueue(PhoneGpsCollectionCommand.CaptureGps(itemId))
    }

    fun captureProject(itemId: Int) {
        captureGps(itemId)
    }

    fun captureStandalone(templateKey: String, customText: String?) {
        enqueue(PhoneGpsCollectionCommand.CaptureStandalone(templateKey, customText))
    }

    fun addCustomTemplate(text: String) {
        enqueue(PhoneGpsCollectionCommand.AddCustomTemplate(text))
    }

    fun deleteRouteStep(routeStepId: String) {
        enqueue(PhoneGpsCollectionCommand.DeleteRouteStep(routeStepId))
    }

    /**
     * A null target step means the move has no step to go before.
     */
    fun moveRouteStepBefore(movingRouteStepId: String, beforeRouteStepId: String?) {
        enqueue(PhoneGpsCollectionCommand.MoveRouteStepBefore(movingRouteStepId, beforeRouteStepId))
    }

    fun beginInlineEdit(routeStepId: String) {
        enqueue(PhoneGpsCollectionCommand.BeginInlineEdit(routeStepId))
    }

    fun selectInlineEditStep(routeStepId: String) {
        enqueue(PhoneGpsCollectionCommand.SelectInlineEditStep(routeStepId))
    }

    fun setInlineEditProject(itemId: Int) {
        enqueue(PhoneGpsCollectionCommand.SetInlineEditProject(itemId))
    }

    fun setInlineEditStandalone(templateKey: String, text: String) {
        enqueue(PhoneGpsCollectionCommand.SetInlineEditStandalone(templateKey, text))
    }

    fun deleteInlineEditStep(routeStepId: String) {
        enqueue(PhoneGpsCollectionCommand.DeleteInlineEditStep(routeStepId))
    }

    fun updateInlineEditVoice(routeStepId: String, enabled: Boolean, text: String?) {
        enqueue(PhoneGpsCollectionCommand.UpdateInlineEditVoice(routeStepId, enabled, text))
    }

    fun requestInlineRecapture(routeStepId: String) {
        enqueue(PhoneGpsCollectionCommand.RequestInlineRecapture(routeStepId))
    }

    fun applyInlineEdit() {
        enqueue(PhoneGpsCollectionCommand.ApplyInlineEdit)
    }

    fun cancelInlineEdit() {
        enqueue(PhoneGpsCollectionCommand.CancelInlineEdit)
    }

    fun saveOnline() {
        enqueue(PhoneGpsCollectionCommand.SaveOnline)
    }
}
