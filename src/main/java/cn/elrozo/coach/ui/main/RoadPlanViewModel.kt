package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.RoadPlanCollector
import cn.elrozo.coach.data.road.RoadPlanCreateRequest
import cn.elrozo.coach.data.road.RoadPlanDraft
import cn.elrozo.coach.data.road.RoadPlanDraftStorage
import cn.elrozo.coach.data.road.RoadPlanRepository
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex

class RoadPlanViewModel(
    private val repository: RoadPlanRepository?,
    private val draftStore: RoadPlanDraftStorage,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ViewModel() {

    private companion object {
        /**
         * Local draft saves are spaced at least this far apart per draft id, one job per id in
         * localSaveJobs.
         */
        const val LOCAL_SAVE_INTERVAL_MILLIS = 1000L
    }

    private val _uiState = MutableStateFlow(RoadPlanUiState())
    val uiState: StateFlow<RoadPlanUiState> = _uiState.asStateFlow()
    /**
     * Holds the newest unsaved draft per id; a later edit replaces an earlier one before it is
     * written.
     */
    private val pendingLocalDrafts = mutableMapOf<Long, RoadPlanDraft>()
    private val localSaveJobs = mutableMapOf<Long, Job>()
    private val localSaveMutex = Mutex()
    /**
     * Unlimited capacity lets callers queue without suspending; the single consumer in init gives
     * the ordering.
     */
    private val collectionInputs = Channel<RoadCollectionInput>(Channel.UNLIMITED)

    private var collector: RoadPlanCollector? = null
    private var collectorReplacementInProgress = false
    private var activeCollectionLoad: RoadDetailLoadRequest? = null
    private var pendingCollectionLoad: RoadDetailLoadRequest? = null
    private var queuedCollectionLoad: RoadDetailLoadRequest? = null
    private var pendingCreate: RoadPlanCreateRequest? = null
    /**
     * Bumped per detail load so late results from an older load can be told apart from the current
     * one.
     */
    private var detailLoadGeneration = 0L

    init {
        // Inputs are handled one at a time, in the order they were queued; inputs for a draft
        // other than the collector's current one are dropped.
        viewModelScope.launch {
            for (input in collectionInputs) {
                when (input) {
                is RoadCollectionInput.OpenDraft -> {
                    // A queued open is consumed once it reaches the loop, so a later open of the
                    // same request can be queued again.
                    if (queuedCollectionLoad == input.request) queuedCollectionLoad = null
                    // An open is started only if it still matches the latest requested load; newer
                    // opens make older queued ones stale and they are skipped.
                    if (isCurrentLoad(input.request)) {
                        pendingCollectionLoad = input.request
                        startPendingCollectionLoad()
                    }
                }

                is RoadCollectionInput.CreateDraft -> {
                    // Creation runs only if the collector still holds that draft and the request
                    // was not replaced or cleared since it was queued, so a stale create never
                    // runs twice.
                    if (collector?.draft?.id == input.draftId && pendingCreate == input.request) {
                        createNow(input.request)
                    }
                }

                is RoadCollectionInput.Selection -> if (input.draftId != null && collector?.draft?.id == input.draftId) handleSelection(input.snapshot)
                is RoadCollectionInput.Start -> if (input.draftId != null && collector?.draft?.id == input.draftId) startNow(input.snapshot)
                is RoadCollectionInput.Pause -> if (input.draftId != null && collector?.draft?.id == input.draftId) pauseNow(input.snapshot, input.reason)
                is RoadCollectionInput.MarkAnchor -> if (input.draftId != null && collector?.draft?.id == input.draftId) markAnchorNow(
                    input.pressElapsedRealtimeNanos,
                    input.pressTimeMs,
                    input.snapshot
                )

                is RoadCollectionInput.MarkProjectStart -> if (input.draftId != null && collector?.draft?.id == input.draftId) markProjectStartNow(
                    input.template,
                    input.pressElapsedRealtimeNanos,
                    input.pressTimeMs,
                    input.snapshot
                )

                is RoadCollectionInput.MarkProjectEnd -> if (input.draftId != null && collector?.draft?.id == input.draftId) markProjectEndNow(
                    input.pressElapsedRealtimeNanos,
                    input.pressTimeMs,
                    input.snapshot
                )

                is RoadCollectionInput.ResumeProject -> if (input.draftId != null && collector?.draft?.id == input.draftId) resumeProjectNow(input.clientId)
                is RoadCollectionInput.DeferActiveProject -> if (input.draftId != null && collector?.draft?.id == input.draftId) deferActiveProjectNow()
                is RoadCollectionInput.Complete -> if (input.draftId != null && collector?.draft?.id == input.draftId) completeNow()
                }
            }
        }
    }

}
