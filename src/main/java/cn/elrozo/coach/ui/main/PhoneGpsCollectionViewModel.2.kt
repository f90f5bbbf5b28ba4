package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.PhoneGpsRouteDataSource
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftStorage
import cn.elrozo.coach.data.road.newPhoneGpsEditableRoute
import cn.elrozo.coach.location.PhoneGpsDisplayMotionTracker
import cn.elrozo.coach.location.PhoneGpsTrackRecorder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhoneGpsCollectionViewModel(
    private val routeRepository: PhoneGpsRouteDataSource? = null,
    private val draftStorage: PhoneGpsRouteDraftStorage? = null,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {
    private val mutableState = MutableStateFlow(PhoneGpsCollectionUiState())
    val state: StateFlow<PhoneGpsCollectionUiState> = mutableState.asStateFlow()
    private val displayMotionTracker = PhoneGpsDisplayMotionTracker()
    private val trackRecorder = PhoneGpsTrackRecorder()
    private var trackRecorderActiveRouteUuid: String? = null

    fun refresh() {
        viewModelScope.launch {
            mutableState.update { it.copy(loading = true, message = "") }
            val localResult = withContext(ioDispatcher) { readLocalDrafts() }
            // With no repository the remote side counts as an empty success, so only local drafts
            // are listed and no remote error message can appear.
            val remoteResult = routeRepository?.let { source -> withContext(ioDispatcher) { readRemoteRoutes(source) } }
                ?: Result.success(emptyList())
            val localRead = localResult.getOrNull()
            val localSummaries = localRead?.routes.orEmpty()
            val summaries = mergeSummaries(remoteResult.getOrDefault(emptyList()), localRead)
            mutableState.update {
                it.copy(
                    summaries = summaries,
                    loading = false,
                    corruptDraftFiles = localRead?.corruptFiles.orEmpty(),
                    message = when {
                        // Remote list failed but local drafts are still shown
                        remoteResult.isFailure && localSummaries.isNotEmpty() ->
                            "\u7ebf\u4e0a\u7ebf\u8def\u8bfb\u53d6\u5931\u8d25\uff0c\u5df2\u663e\u793a\u672c\u673a\u8349\u7a3f"
                        // Remote failure takes priority over a local read failure; only one
                        // message is shown, and when neither failed the previous message is kept.
                        remoteResult.isFailure -> remoteResult.exceptionOrNull()?.message
                            ?: "\u7ebf\u4e0a\u7ebf\u8def\u8bfb\u53d6\u5931\u8d25"
                        localResult.isFailure -> localResult.exceptionOrNull()?.message
                            ?: "\u624b\u673a GPS \u8349\u7a3f\u8bfb\u53d6\u5931\u8d25"
                        else -> it.message
                    },
                )
            }
        }
    }

    fun create(name: String, fieldId: Long) {
        if (name.isBlank() || fieldId <= 0L) return
        // Ignores repeat taps while a refresh or create is running; blank names and non-positive
        // field ids are rejected before any work.
        if (state.value.loading) return
        viewModelScope.launch {
            mutableState.update {
                it.copy(loading = true, message = "")
            }
            // Template loading failure is not fatal: the result is kept only to choose the notice,
            // and an empty list is merged instead.
            val templateResult = routeRepository?.let { source ->
                runCatching {
                    withContext(ioDispatcher) { source.loadVoiceTemplates() }
                }
            }
            val route = newPhoneGpsEditableRoute(
                displayName = name,
                defaultFieldId = fieldId,
                templateIds = templateResult?.getOrNull().orEmpty().mergeVoiceTemplates(),
                nowMs = nowMs(),
            )
            // A null storage makes save a no-op that still succeeds, so creation proceeds without
            // persisting the draft.
            val localResult = runCatching { draftStorage?.save(route) }
            localResult.exceptionOrNull()?.let { error ->
                mutableState.update {
                    it.copy(
                        loading = false,
                        message = error.message ?: "\u624b\u673a GPS \u8349\u7a3f\u4fdd\u5b58\u5931\u8d25",
                    )
                }
                // A failed save leaves the active route, recorder and summaries untouched so no
                // unsaved route becomes active.
                return@launch
            }
            // The recorder is reset and bound to the new route only after a successful save, so
            // recorded points never attach to a route that was not stored.
            trackRecorder.reset()
            trackRecorderActiveRouteUuid = route.routeUuid
            val display = displayMotionTracker.reset()
            mutableState.update { current ->
                current.copy(
                    summaries = (current.summaries.filterNot { it.routeUuid == route.routeUuid } + route.toLocalSummary())
                        .sortedByDescending { it.updatedAtMs },
                    activeRoute = route,
                    pointEdits = emptyMap(),
                    selectedPointId = null,
                    lastFix = null,
                    loading = false,
                    message = templateResult?.exceptionOrNull()?.let {
                        "\u5728\u7ebf\u8bed\u97f3\u6a21\u677f\u6682\u4e0d\u53ef\u7528\uff0c\u5df2\u4f7f\u7528\u5185\u7f6e\u7248\u672c"
                    } ?: "",
                    createdRouteUuid = route.routeUuid,
                ).withDisplaySnapshot(display)
            }
        }
    }

    // Clears the one-shot creation signal after the UI has navigated, so it is not handled again
    // on recomposition.
    fun consumeCreatedRoute() {
        mutableState.update {
            it.copy(createdRouteUuid = null)
        }
    }

    fun consumeDeletedRoute() {
        mutableState.update {
            it.copy(deletedRouteUuid = null)
        }
    }

}
