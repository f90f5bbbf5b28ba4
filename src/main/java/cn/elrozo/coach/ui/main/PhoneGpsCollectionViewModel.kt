package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.PhoneGpsContinuationSettingsStorage
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsRouteDataSource
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftScan
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftStorage
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.road.TrackOrderAccessChecker
import cn.elrozo.coach.data.road.TrackOrderAccessResult
import cn.elrozo.coach.location.PhoneGpsDisplayMotionTracker
import cn.elrozo.coach.location.PhoneGpsTrackRecorder
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class PhoneGpsCollectionViewModel(
    private val roadConfigRepository: RoadConfigRepository,
    private val routeRepository: PhoneGpsRouteDataSource,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    initialRoute: PhoneGpsEditableRoute? = null,
    private val draftStorage: PhoneGpsRouteDraftStorage? = null,
    private val trackOrderAccessChecker: TrackOrderAccessChecker? = null,
    private val continuationSettingsStorage: PhoneGpsContinuationSettingsStorage? = null,
) : ViewModel() {
    private val mutableState = MutableStateFlow(PhoneGpsCollectionUiState(editingRoute = initialRoute))
    val state = mutableState.asStateFlow()
    // Unbounded so sends never suspend or drop; commands are handled one at a time, in send order,
    // by the loop started in init.
    private val commands = Channel<PhoneGpsCollectionCommand>(Channel.UNLIMITED)
    private val displayMotionTracker = PhoneGpsDisplayMotionTracker()
    private val trackRecorder = PhoneGpsTrackRecorder()
    private var trackRecorderActiveRouteUuid: String? = null
    private var onlineSubmitJob: Job? = null

    init {
        // Only a restored route that shouldRecordTrack accepts seeds the recorder, so recording
        // continues from its saved path instead of starting empty.
        val recoveredRoute = initialRoute?.takeIf(::shouldRecordTrack)
        recoveredRoute?.let {
            trackRecorder.seed(it.trackPath)
            trackRecorderActiveRouteUuid = it.routeUuid
        }
        viewModelScope.launch(ioDispatcher) {
            for (command in commands) {
                // A failing command only sets errorMessage; the loop keeps draining the channel,
                // so later commands still run.
                runCatching { handle(command) }
                    .onFailure { throwable ->
                        mutableState.update {
                            it.copy(errorMessage = throwable.message ?: "手机 GPS 线路操作失败")
                        }
                    }
            }
        }
        viewModelScope.launch(ioDispatcher) {
            // With no draft storage the scan is null and nothing is published, which is not
            // treated as an error.
            runCatching { draftStorage?.scan() }
                .onSuccess { scan ->
                    if (scan != null) publishLocalDrafts(scan)
                }
                .onFailure { throwable ->
                    mutableState.update {
                        it.copy(errorMessage = throwable.message ?: "手机 GPS 草稿读取失败")
                    }
                }
        }
        viewModelScope.launch(ioDispatcher) {
            // Any load failure is swallowed and the state keeps its default continuation
            // thresholds; no error is shown.
            val thresholds = runCatching { continuationSettingsStorage?.load() }.getOrNull()
            if (thresholds != null) {
                mutableState.update { it.copy(continuationThresholds = thresholds) }
            }
        }
    }

    /**
     * Runs the configured order access check; without a checker the result is a failed check.
     */
    suspend fun checkTrackAccess(): TrackOrderAccessResult {
        // A missing checker yields CheckFailed rather than throwing, so callers handle it like any
        // other failed check.
        val checker = trackOrderAccessChecker ?: return TrackOrderAccessResult.CheckFailed(
            reason = "订单服务未配置",
        )
        return checker.check()
    }

    private fun publishLocalDrafts(scan: PhoneGpsRouteDraftScan) {
        mutableState.update {
            // Summaries are merged with the current ones rather than replaced, while corrupt files
            // are replaced by this scan's list.
            it.copy(
                summaries = mergeSummaries(it.summaries, scan),
                corruptDraftFiles = scan.corruptFiles,
            )
        }
    }
}
