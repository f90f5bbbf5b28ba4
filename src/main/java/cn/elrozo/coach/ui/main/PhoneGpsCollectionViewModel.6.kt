package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import cn.elrozo.coach.data.road.PhoneGpsContinuationSettingsStorage
import cn.elrozo.coach.data.road.PhoneGpsContinuationThresholds
import cn.elrozo.coach.data.road.PhoneGpsRouteContinuation
import cn.elrozo.coach.data.road.PhoneGpsRouteDataSource
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftScan
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftStorage
import cn.elrozo.coach.data.road.PhoneGpsRouteOrdering
import cn.elrozo.coach.data.road.toEditableRoute
import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot
import cn.elrozo.coach.location.PhoneGpsDisplayMotionTracker
import cn.elrozo.coach.location.PhoneGpsTrackRecorder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class PhoneGpsCollectionViewModel(
    private val routeRepository: PhoneGpsRouteDataSource?,
    private val nowMs: () -> Long,
    private val draftStorage: PhoneGpsRouteDraftStorage?,
    private val continuationSettingsStorage: PhoneGpsContinuationSettingsStorage?,
) : ViewModel() {
    private val mutableState = MutableStateFlow(PhoneGpsCollectionUiState())
    val state: StateFlow<PhoneGpsCollectionUiState> = mutableState
    private val displayMotionTracker = PhoneGpsDisplayMotionTracker()
    private val trackRecorder = PhoneGpsTrackRecorder()
    private var trackRecorderActiveRouteUuid: String? = null

    private suspend fun openRoute(routeUuid: String) {
        val active = mutableState.value.activeRoute
        // Reopening the route already shown keeps its data and summaries and only clears
        // per-session UI state; the recorder is reseeded from the route's own track so recording
        // continues from it.
        if (active != null && active.routeUuid == routeUuid) {
            val displaySnapshot = displayMotionTracker.reset()
            trackRecorder.seed(active.trackPath)
            trackRecorderActiveRouteUuid = routeUuid.takeIf { shouldRecordTrack(active) }
            mutableState.update {
                it.copy(
                    recordStates = emptyMap(),
                    createRecordState = null,
                    mapFocusStepId = null,
                    error = "",
                    duplicateStepCandidates = emptyList(),
                    currentStuckGuideStepId = null,
                ).withDisplaySnapshot(displaySnapshot)
            }
            return
        }
        // A draft read failure is surfaced in the error text and then rethrown, so opening stops
        // instead of silently falling back to the server copy.
        val savedDraft = runCatching { draftStorage?.load(routeUuid) }.onFailure { error ->
            mutableState.update { it.copy(error = error.message ?: "手机 GPS 草稿读取失败") }
        }.getOrThrow()
        // Summaries, the route to open and the notice to show.
        val opened = when {
            // A local draft wins over the published route, so unsaved collection work is never
            // overwritten by a server reload.
            savedDraft != null -> Triple(
                mergeSummaries(mutableState.value.summaries, PhoneGpsRouteDraftScan(listOf(savedDraft))),
                savedDraft,
                "已恢复手机 GPS 本地草稿",
            )
            else -> {
                val source = routeRepository ?: error("线上线路服务不可用")
                // The published list is fetched only when no summaries are held yet; an already
                // loaded list is reused even if stale.
                val summaries = mutableState.value.summaries.takeIf { it.isNotEmpty() }
                    ?: source.listPublished()
                val summary = summaries.firstOrNull { it.routeUuid == routeUuid } ?: error("线上线路不存在")
                // Voice templates are optional: a failure falls back to the merged built-in set
                // and only produces a notice, while a detail failure aborts the open.
                val loadedVoices = runCatching { source.loadVoiceTemplates() }
                val voiceTemplates = mergeVoiceTemplates(loadedVoices.getOrNull() ?: emptyList())
                val detail = source.detail(summary.id)
                val opened = detail.toEditableRoute(voiceTemplates, nowMs())
                // The freshly built route is persisted before it is shown, so a draft exists from
                // the first moment of editing.
                persistRoute(opened)
                Triple(
                    summaries,
                    opened,
                    loadedVoices.exceptionOrNull()?.let { "在线语音模板暂不可用，已使用内置版本" } ?: "",
                )
            }
        }
        val displaySnapshot = displayMotionTracker.reset()
        trackRecorder.seed(opened.second.trackPath)
        // The recorder is bound only when shouldRecordTrack allows it; otherwise GPS fixes update
        // the display but add no points.
        trackRecorderActiveRouteUuid = opened.second.routeUuid.takeIf { shouldRecordTrack(opened.second) }
        mutableState.update {
            it.copy(
                summaries = opened.first,
                activeRoute = opened.second,
                recordStates = emptyMap(),
                createRecordState = null,
                mapFocusStepId = null,
                error = opened.third,
                duplicateStepCandidates = emptyList(),
            ).withDisplaySnapshot(displaySnapshot)
        }
    }


    private fun updateGps(value: PhoneGpsAdapterSnapshot) {
        val displayUpdate = displayMotionTracker.update(value)
        val beforeTrackSize = trackRecorder.snapshot().size
        // Points are appended only while the recorder is bound to a route; GPS fixes with no
        // measurement, or while unavailable, still update the status and display but never grow
        // the track.
        if (value.available && value.measurement != null && trackRecorderActiveRouteUuid != null) {
            trackRecorder.append(value.measurement)
        }
        val recorderRouteUuid = trackRecorderActiveRouteUuid
        val activeRoute = mutableState.value.activeRoute
        // The recorded track only belongs to the route the recorder is bound to.
        val trackPath = if (recorderRouteUuid != null && activeRoute?.routeUuid == recorderRouteUuid) {
            trackRecorder.snapshot()
        } else {
            activeRoute?.trackPath ?: emptyList()
        }
        val routeForSnapshot = when {
            activeRoute == null -> null
            // A copy with a fresh timestamp is made only when this fix actually added points, so
            // an idle fix leaves updatedAtMs and the stored draft untouched.
            activeRoute.routeUuid == recorderRouteUuid && trackPath.size != beforeTrackSize -> activeRoute.copy(
                trackPath = trackPath,
                updatedAtMs = nowMs(),
            )
            else -> activeRoute
        }
        // The draft is written on every fix that grows the bound route's track, so a restart can
        // resume from the last recorded point.
        if (recorderRouteUuid != null && routeForSnapshot != null && trackPath.size != beforeTrackSize) {
            draftStorage?.save(routeForSnapshot)
        }
        mutableState.update {
            it.copy(activeRoute = routeForSnapshot, phoneGpsStatus = value).withDisplaySnapshot(displayUpdate)
        }
    }

    private fun deleteRouteStepNow(routeStepId: String) {
        if (mutableState.value.inlineEdit != null) {
            throw IllegalArgumentException("请先确认或取消当前编辑")
        }
        val route = editableRoute()
        val step = route.routeSteps.firstOrNull { it.routeStepId == routeStepId }
            ?: throw IllegalStateException("路线步骤不存在")
        // The manual finish step is kept out of step-list deletion.
        if (step.type == "route_finish_manual") {
            throw IllegalArgumentException("线路结束语音不能从步骤列表删除")
        }
        updateRoute(
            route.copy(
                routeSteps = reorder(route.routeSteps.filterNot { it.routeStepId == routeStepId }),
                updatedAtMs = nowMs(),
            ),
            "采集点已删除，路线顺序已更新",
        )
    }

    private fun moveRouteStepBeforeNow(command: PhoneGpsCollectionCommand.MoveRouteStepBefore) {
        if (mutableState.value.inlineEdit != null) {
            throw IllegalArgumentException("请先确认或取消当前编辑")
        }
        val route = editableRoute()
        val nextSteps = PhoneGpsRouteOrdering.moveBefore(
            route.routeSteps,
            command.movingRouteStepId,
            command.beforeRouteStepId,
        )
        // An unchanged order, such as moving a step before itself, skips the update so the
        // timestamp and draft stay as they were.
        if (nextSteps == route.routeSteps) return
        updateRoute(
            route.copy(
                routeSteps = nextSteps,
                updatedAtMs = nowMs(),
            ),
            "路线顺序已更新",
        )
    }

    private suspend fun beginContinuationNow(thresholds: PhoneGpsContinuationThresholds) {
        if (mutableState.value.inlineEdit != null) {
            throw IllegalArgumentException("请先确认或取消当前编辑")
        }
        val oldRoute = editableRoute()
        // Continuation needs a saved server copy with a positive version to join onto.
        if (oldRoute.serverId == null || oldRoute.serverVersion <= 0) {
            throw IllegalArgumentException("请先保存线路，再开始部分重采")
        }
        val next = PhoneGpsRouteContinuation.begin(
            oldRoute,
            thresholds,
            nowMs(),
        )
        continuationSettingsStorage?.save(thresholds)
        // The recorder starts empty and is bound to the new route's uuid, so points from the old
        // session never leak into the continuation track.
        trackRecorder.reset()
        trackRecorderActiveRouteUuid = next.routeUuid
        updateRoute(
            next,
            "已开始部分重采：请从新起点依次采集，系统会自动寻找旧线路接续点",
        )
        // The chosen thresholds become the active config and any earlier join attempt is cleared.
        mutableState.update {
            it.copy(
                config = thresholds,
                lastContinuationAttempt = null,
            )
        }
    }

}
