/*
 * Drives the phone GPS route collection screen through a single UI state flow. Most user actions
 * and every GPS snapshot become commands on an unbounded channel, and one coroutine drains that
 * channel in order on the IO dispatcher, so route edits run one at a time. Each edit ends in
 * updateRoute, which saves the draft when storage exists, then refreshes the active route, the
 * summary list and the display anchors. A track recorder is bound to at most one route UUID; it
 * appends GPS measurements and is reseeded whenever a route is opened, stitched, cancelled or
 * hand-edited. Refresh, create, project loading, deletion and online saving run in their own
 * coroutines, and mergeSummaries combines remote summaries with scanned local drafts.
 */
package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.PhoneGpsContinuationSettingsStorage
import cn.elrozo.coach.data.road.PhoneGpsContinuationThresholds
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsEditableVoiceTemplate
import cn.elrozo.coach.data.road.PhoneGpsLocationFact
import cn.elrozo.coach.data.road.PhoneGpsRouteContinuation
import cn.elrozo.coach.data.road.PhoneGpsRouteDataSource
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftScan
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftStorage
import cn.elrozo.coach.data.road.PhoneGpsRouteOrdering
import cn.elrozo.coach.data.road.PhoneGpsRouteProjectSpec
import cn.elrozo.coach.data.road.PhoneGpsRouteStep
import cn.elrozo.coach.data.road.PhoneGpsRouteSubmitResult
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary
import cn.elrozo.coach.data.road.PhoneGpsRouteValidationIssue
import cn.elrozo.coach.data.road.PhoneGpsRouteValidator
import cn.elrozo.coach.data.road.PhoneGpsVoice
import cn.elrozo.coach.data.road.PhoneGpsVoiceTemplate
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.road.RoadProjectItem
import cn.elrozo.coach.data.road.TrackOrderAccessChecker
import cn.elrozo.coach.data.road.TrackOrderAccessResult
import cn.elrozo.coach.data.road.defaultPhoneGpsVoiceTemplates
import cn.elrozo.coach.data.road.newPhoneGpsEditableRoute
import cn.elrozo.coach.data.road.phoneGpsRouteProjectCatalog
import cn.elrozo.coach.data.road.toEditableRoute
import cn.elrozo.coach.data.road.toRouteLocationFact
import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot
import cn.elrozo.coach.location.PhoneGpsAvailabilityState
import cn.elrozo.coach.location.PhoneGpsDisplayMotionState
import cn.elrozo.coach.location.PhoneGpsDisplayMotionTracker
import cn.elrozo.coach.location.PhoneGpsDisplaySnapshot
import cn.elrozo.coach.location.PhoneGpsMeasurement
import cn.elrozo.coach.location.PhoneGpsTrackRecorder
import cn.elrozo.coach.location.phoneGpsDistanceMeters
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every collaborator except the dispatcher and the clock may be null. Each caller checks for null
 * and then posts a message, falls back to a local preview, or skips the step (for example, no
 * draft is saved when draftStorage is null). nowMs is injected so every updatedAtMs and publish
 * timestamp comes from one replaceable clock.
 */
class PhoneGpsCollectionViewModel(
    private val roadConfigRepository: RoadConfigRepository?,
    private val routeRepository: PhoneGpsRouteDataSource?,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val nowMs: () -> Long = { System.currentTimeMillis() },
    initialRoute: PhoneGpsEditableRoute? = null,
    internal val draftStorage: PhoneGpsRouteDraftStorage? = null,
    private val trackOrderAccessChecker: TrackOrderAccessChecker? = null,
    private val continuationSettingsStorage: PhoneGpsContinuationSettingsStorage? = null,
) : ViewModel() {
    // Seeded with initialRoute as the active route, so a recovered route is visible before any
    // command runs.
    internal val mutableState = MutableStateFlow(PhoneGpsCollectionUiState(activeRoute = initialRoute))
    val state = mutableState.asStateFlow()
    // With unlimited capacity, trySend never fails for lack of room, so enqueue's getOrThrow can
    // only throw once the channel is closed.
    private val commands = Channel<PhoneGpsCollectionCommand>(Channel.UNLIMITED)
    private val displayMotionTracker = PhoneGpsDisplayMotionTracker()
    private val trackRecorder = PhoneGpsTrackRecorder()
    // UUID of the route that GPS snapshots append to. When it is null, snapshots still update the
    // display and gps fields, but no track point is recorded and no draft is saved from updateGps.
    private var trackRecorderActiveRouteUuid: String? = null
    // updateGps, the recorder reset in create and local draft deletion all take this lock before
    // touching the recorder or the display tracker.
    private val recorderLock = Any()
    // Holds the running publish coroutine so a second publish cancels the first; it is cleared in
    // that coroutine's finally block.
    private var onlineSubmitJob: Job? = null

    init {
        // Only drafts without a server id, or routes in the middle of a partial recapture, resume
        // recording. Seeding with the stored track makes new points append after the recovered
        // ones instead of starting an empty path.
        val recoveredRoute = initialRoute?.takeIf(::shouldRecordTrack)
        recoveredRoute?.let {
            trackRecorder.seed(it.trackPath)
            trackRecorderActiveRouteUuid = it.routeUuid
        }
        // The only consumer of commands. Because it processes them one after another, handlers can
        // read mutableState.value and write it back without racing other commands.
        viewModelScope.launch(ioDispatcher) {
            for (command in commands) {
                // A failing command only sets message; the loop keeps draining the channel,
                // so later commands still run.
                runCatching { handle(command) }
                    .onFailure { throwable ->
                        mutableState.update {
                            it.copy(message = throwable.message ?: "手机 GPS 线路操作失败")
                        }
                    }
            }
        }
        // The startup draft scan merges into whatever summaries are already in state, so local
        // drafts replace remote entries that share their route UUID.
        viewModelScope.launch(ioDispatcher) {
            runCatching { draftStorage?.scan() }
                .onSuccess { scan ->
                    if (scan != null) publishLocalDrafts(scan)
                }
                .onFailure { throwable ->
                    mutableState.update {
                        it.copy(message = throwable.message ?: "手机 GPS 草稿读取失败")
                    }
                }
        }
        viewModelScope.launch(ioDispatcher) {
            // A load failure is swallowed, and the thresholds already in state stay in use.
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
        val checker = trackOrderAccessChecker ?: return TrackOrderAccessResult.CheckFailed(
            reason = "订单服务未配置",
        )
        return checker.check()
    }

    // Local drafts win over same-UUID entries already in the list, and corrupt files replace the
    // previous list rather than adding to it.
    private fun publishLocalDrafts(scan: PhoneGpsRouteDraftScan) {
        mutableState.update {
            it.copy(
                summaries = mergeSummaries(it.summaries, scan),
                corruptDraftFiles = scan.corruptFiles,
            )
        }
    }


    // Reloads the whole list. The local scan runs first, then the remote fetch, each on the IO
    // dispatcher. Without a route repository the remote side counts as an empty success, so no
    // remote error message appears.
    fun refresh() {
        viewModelScope.launch {
            mutableState.update { it.copy(loading = true, message = "") }
            val localResult = withContext(ioDispatcher) { scanLocalDraft(this@PhoneGpsCollectionViewModel) }
            val remoteResult = routeRepository?.let { source -> withContext(ioDispatcher) { fetchRemoteRoutes(source) } }
                ?: Result.success(emptyList())
            val localRead = localResult.getOrNull()
            val localSummaries = localRead?.routes.orEmpty()
            // A failed remote read contributes an empty list, so the result holds only local
            // drafts in that case.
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
                        // Messages are chosen by priority. A remote failure with drafts present
                        // gives the partial notice; a remote failure alone gives the remote error;
                        // a local failure appears only when the remote read succeeded; otherwise
                        // the existing message is kept. Example: remote fails and two drafts load,
                        // so the partial notice is shown.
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

    // A blank name or a field id of 0 or less is ignored without a message, and so is any call
    // made while loading is true.
    fun create(name: String, fieldId: Long) {
        if (name.isBlank() || fieldId <= 0L) return
        if (state.value.loading) return
        viewModelScope.launch {
            mutableState.update {
                it.copy(loading = true, message = "")
            }
            // A failed template fetch is kept as a Result rather than thrown. mergeVoiceTemplates
            // then receives an empty list and the route is built from the built-in templates only.
            val templateResult = routeRepository?.let { source ->
                runCatching {
                    withContext(ioDispatcher) { fetchVoiceTemplates(source) }
                }
            }
            val route = newPhoneGpsEditableRoute(
                displayName = name,
                defaultFieldId = fieldId,
                templateIds = mergeVoiceTemplates(templateResult?.getOrNull().orEmpty()),
                nowMs = nowMs(),
            )
            // With no draft storage the save is skipped and the result is a success. A failing
            // save ends creation before the route becomes active, so the UI never shows a route
            // that was not stored.
            val localResult = runCatching { draftStorage?.save(route) }
            localResult.exceptionOrNull()?.let { error ->
                mutableState.update {
                    it.copy(
                        loading = false,
                        message = error.message ?: "\u624b\u673a GPS \u8349\u7a3f\u4fdd\u5b58\u5931\u8d25",
                    )
                }
                return@launch
            }
            // The recorder is reset and bound to the new UUID so GPS points start a fresh track
            // for this route. The display tracker is reset in the same locked block so the trail
            // does not carry over from the previous route.
            synchronized(recorderLock) {
                trackRecorder.reset()
                trackRecorderActiveRouteUuid = route.routeUuid
                val display = displayMotionTracker.reset()
                mutableState.update { current ->
                    current.copy(
                        summaries = (current.summaries.filterNot { it.routeUuid == route.routeUuid } + route.toLocalSummary())
                            .sortedWith(CreateComparator()),
                        activeRoute = route,
                        displayAnchors = emptyMap(),
                        selectedAnchorStepId = null,
                        loading = false,
                        message = templateResult?.exceptionOrNull()?.let {
                            "\u5728\u7ebf\u8bed\u97f3\u6a21\u677f\u6682\u4e0d\u53ef\u7528\uff0c\u5df2\u4f7f\u7528\u5185\u7f6e\u7248\u672c"
                        } ?: "",
                        createdRouteUuid = route.routeUuid,
                    ).withDisplaySnapshot(display)
                }
            }
        }
    }

    // Clears the one-shot created-route signal once the UI has acted on it, so it does not fire
    // again.
    fun consumeCreatedRoute() {
        mutableState.update {
            it.copy(createdRouteUuid = null)
        }
    }

    // Clears the one-shot deleted-route signal, which deleteRoute sets only when it is called
    // without an explicit UUID.
    fun consumeDeletedRoute() {
        mutableState.update {
            it.copy(deletedRouteUuid = null)
        }
    }


    // Loads the project items and forwards user actions (capture, route steps, inline edits,
    // continuation and saving) as commands to the queue.

    fun loadProjectItems() {
        // Runs at most once per view model. projectItemsLoaded is also set when loading fails, so
        // later calls do not retry and the error message stays.
        val current = mutableState.value
        if (current.projectItemsLoading || current.projectItemsLoaded) return
        val repository = roadConfigRepository
        if (repository == null) {
            // Without a repository the local project catalog is shown as a preview.
            mutableState.update {
                it.copy(
                    projectItems = phoneGpsRouteProjectCatalog.map { spec ->
                        RoadProjectItem(spec.itemId.toString(), spec.name, spec.functionName, "", "", "")
                    },
                    projectItemsLoaded = true,
                    projectMessage = "项目列表服务不可用（当前为本地预览）",
                )
            }
            return
        }
        viewModelScope.launch {
            mutableState.update { it.copy(projectItemsLoading = true, projectMessage = "") }
            runCatching {
                withContext(ioDispatcher) { repository.loadProjectList(3) }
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
                        projectMessage = "",
                    )
                }
            }.onFailure { error ->
                mutableState.update {
                    it.copy(
                        projectItemsLoading = false,
                        projectItemsLoaded = true,
                        projectMessage = error.message ?: "路考项目加载失败",
                    )
                }
            }
        }
    }

    // The public edit methods below only enqueue. Validation and errors happen later inside
    // handle, and any error surfaces as the state message rather than an exception to the caller.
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

    // Thresholds are built from the raw values here. They are stored in settings only after
    // PhoneGpsRouteContinuation.begin succeeds in beginContinuationNow.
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

    // A null item id captures an unassigned GPS point; a non-null id captures the next anchor of
    // that catalog project.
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


    private fun enqueue(command: PhoneGpsCollectionCommand) {
        commands.trySend(command).getOrThrow()
    }

    // Runs on the caller's thread instead of the command queue and does nothing while a publish is
    // in progress. The target is the given UUID or, failing that, the active route.
    fun deleteRoute(routeUuid: String? = null) {
        if (mutableState.value.submitting) return
        val activeRoute = mutableState.value.activeRoute
        val targetUuid = routeUuid ?: activeRoute?.routeUuid ?: run {
            mutableState.update { it.copy(message = "线上线路不存在") }
            return
        }
        val summary = mutableState.value.summaries.find { it.routeUuid == targetUuid }
        // A failure to read the stored draft counts as "no draft", so deletion can still continue
        // from summary or active-route data.
        val editableRoute = runCatching { draftStorage?.load(targetUuid) }.getOrNull()
        // The server id comes from the summary when its id is positive, otherwise from the active
        // route, otherwise from the stored draft. The version is taken in the same order, skipping
        // any value of 0 or less. Both must be found for remote deletion; otherwise only the local
        // draft is removed.
        val serverId = summary?.id?.takeIf { it > 0L } ?: activeRoute?.serverId ?: editableRoute?.serverId
        val serverVersion = summary?.version?.takeIf { it > 0 }
            ?: activeRoute?.serverVersion?.takeIf { it > 0 }
            ?: editableRoute?.serverVersion?.takeIf { it > 0 }
        // Routes known to the server are deleted remotely; otherwise only the local draft is removed.
        if (serverId != null && serverVersion != null) {
            val repository = routeRepository
            if (repository == null) {
                mutableState.update { it.copy(message = "线上线路删除服务不可用") }
                return
            }
            viewModelScope.launch {
                mutableState.update {
                    it.copy(
                        submitting = true,
                        message = "",
                    )
                }
                runCatching {
                    withContext(ioDispatcher) {
                        // Returns the reloaded remote summaries together with a fresh local scan,
                        // which are merged the same way refresh merges them.
                        deleteRouteAndReload(repository, this@PhoneGpsCollectionViewModel, serverId, targetUuid, serverVersion)
                    }
                }.onSuccess { (summaries, scan) ->
                    val displaySummaries = mergeSummaries(summaries, scan)
                    // Compared against the active route at the moment deletion finishes, so a
                    // route opened meanwhile is not cleared.
                    val deletedActive = mutableState.value.activeRoute?.routeUuid == targetUuid
                    val displaySnapshot = if (deletedActive) displayMotionTracker.reset() else null
                    mutableState.update {
                        val nextState = it.copy(
                            summaries = displaySummaries,
                            activeRoute = if (it.activeRoute?.routeUuid == targetUuid) null else it.activeRoute,
                            deletedRouteUuid = if (routeUuid == null) targetUuid else null,
                            displayAnchors = if (deletedActive) emptyMap() else it.displayAnchors,
                            inlineEdit = if (deletedActive) null else it.inlineEdit,
                            submitting = false,
                            message = "线路已删除",
                            corruptDraftFiles = scan?.corruptFiles.orEmpty(),
                        )
                        displaySnapshot?.let { snapshot -> nextState.withDisplaySnapshot(snapshot) } ?: nextState
                    }
                }.onFailure { error ->
                    mutableState.update { it.copy(submitting = false, message = error.message ?: "线路删除失败") }
                }
            }
            return
        }
        // The local path runs under the recorder lock so the display tracker reset does not
        // interleave with updateGps. A storage failure returns before any state is changed.
        synchronized(recorderLock) {
            runCatching {
                draftStorage?.delete(targetUuid)
            }.onFailure { error ->
                mutableState.update { it.copy(message = error.message ?: "手机 GPS 草稿删除失败") }
                return
            }
            // Uses the active route captured when deleteRoute was called, not a later one.
            val deletedActive = activeRoute?.routeUuid == targetUuid
            val displaySnapshot = if (deletedActive) displayMotionTracker.reset() else null
            mutableState.update {
                val nextState = it.copy(
                    summaries = it.summaries.filterNot { item -> item.routeUuid == targetUuid },
                    activeRoute = if (it.activeRoute?.routeUuid == targetUuid) null else it.activeRoute,
                    deletedRouteUuid = if (routeUuid == null) targetUuid else null,
                    displayAnchors = if (deletedActive) emptyMap() else it.displayAnchors,
                    inlineEdit = if (deletedActive) null else it.inlineEdit,
                    message = "线路已删除",
                )
                displaySnapshot?.let { snapshot -> nextState.withDisplaySnapshot(snapshot) } ?: nextState
            }
        }
    }


    private suspend fun handle(command: PhoneGpsCollectionCommand) {
        // While a route is being published, every command that changes the route is rejected.
        if (mutableState.value.submitting && command.isWriteCommand()) {
            mutableState.update { it.copy(message = "线路正在发布，请稍候") }
            return
        }
        when (command) {
            is PhoneGpsCollectionCommand.Open -> openRoute(command.routeUuid)
            is PhoneGpsCollectionCommand.Gps -> updateGps(command.snapshot)
            is PhoneGpsCollectionCommand.CaptureGps -> captureGpsNow(command)
            is PhoneGpsCollectionCommand.CaptureStandalone -> captureStandaloneNow(command)
            is PhoneGpsCollectionCommand.AddCustomTemplate -> mutate("自定义道路提示已加入快捷采集目标") { route ->
                require(command.text.trim().let { it.isNotBlank() && it.length <= 1000 }) { "自定义道路提示必须为1..1000个字符" }
                // The custom template key is "custom_" followed by the first 12 characters of a
                // dash-free random UUID. Example: "123e4567-e89b-…" becomes "custom_123e4567e89b".
                // The trimmed text must be 1 to 1000 characters, otherwise require throws and the
                // loop posts the message.
                route.copy(voiceTemplates = route.voiceTemplates + PhoneGpsEditableVoiceTemplate(
                    "custom_" + UUID.randomUUID().toString().replace("-", "").take(12),
                    "standalone_voice",
                    stepRole = "point",
                    enabled = true,
                    text = command.text.trim(),
                ))
            }

            is PhoneGpsCollectionCommand.DeleteRouteStep -> deleteRouteStepNow(command.routeStepId)
            is PhoneGpsCollectionCommand.MoveRouteStepBefore -> moveRouteStepBeforeNow(command)
            is PhoneGpsCollectionCommand.MoveTrackPoint -> moveTrackPointNow(command)
            is PhoneGpsCollectionCommand.MoveAnchor -> moveAnchorNow(command)
            is PhoneGpsCollectionCommand.BeginContinuation -> beginContinuationNow(command.thresholds)
            PhoneGpsCollectionCommand.ConfirmContinuation -> confirmContinuationNow()
            PhoneGpsCollectionCommand.RejectContinuation -> rejectContinuationNow()
            PhoneGpsCollectionCommand.CancelContinuation -> cancelContinuationNow()
            is PhoneGpsCollectionCommand.BeginInlineEdit -> beginInlineEditNow(command.routeStepId)
            is PhoneGpsCollectionCommand.SelectInlineEditStep -> selectInlineEditStepNow(command.routeStepId)
            is PhoneGpsCollectionCommand.SetInlineEditProject -> setInlineEditProjectNow(command.itemId)
            is PhoneGpsCollectionCommand.SetInlineEditStandalone -> setInlineEditStandaloneNow(command)
            is PhoneGpsCollectionCommand.DeleteInlineEditStep -> deleteInlineEditStepNow(command.routeStepId)
            is PhoneGpsCollectionCommand.UpdateInlineEditVoice -> updateInlineEditVoiceNow(command)
            is PhoneGpsCollectionCommand.RequestInlineRecapture -> requestInlineRecaptureNow(command.routeStepId)
            PhoneGpsCollectionCommand.ApplyInlineEdit -> applyInlineEditNow()
            PhoneGpsCollectionCommand.CancelInlineEdit -> cancelInlineEditNow()
            PhoneGpsCollectionCommand.SaveOnline -> saveOnlineNow()
        }
    }

    // Only GPS snapshots and SaveOnline count as non-writes. Every other command is refused during
    // publishing, including Open and the inline selection commands. SaveOnline then returns early
    // by itself because submitting is true.
    private fun PhoneGpsCollectionCommand.isWriteCommand(): Boolean = this !is PhoneGpsCollectionCommand.Gps &&
        this !is PhoneGpsCollectionCommand.SaveOnline

    // Checks its preconditions in a fixed order: not already submitting, no open inline edit, a
    // route open, no partial recapture in progress, a repository present, then validation. The
    // first failing check sets its message and stops the save.
    private fun saveOnlineNow() {
        if (mutableState.value.submitting) return
        if (mutableState.value.inlineEdit != null) {
            mutableState.update { it.copy(message = "请先确认或取消当前编辑") }
            return
        }
        val route = mutableState.value.activeRoute ?: run {
            mutableState.update { it.copy(message = "请先打开手机 GPS 线路") }
            return
        }
        if (route.continuationSource != null) {
            mutableState.update { it.copy(message = "请先完成或取消部分重采接续") }
            return
        }
        val repository = routeRepository ?: run {
            mutableState.update { it.copy(message = "线上线路服务不可用") }
            return
        }
        val publishedAtMs = nowMs()
        // One timestamp is shared by validation and the canonical body, so both judge the route at
        // the same instant.
        val validation = PhoneGpsRouteValidator.validateBeforePublish(route, publishedAtMs)
        if (!validation.isValid) {
            val issues = validation.issues.map { it.toString() }
            // Every issue is listed and joined into the message, and validationStepId points the
            // UI at the step named by the first issue's path.
            mutableState.update {
                it.copy(
                    validationIssues = issues,
                    validationStepId = route.validationStepId(validation.issues),
                    message = issues.joinToString("；"),
                )
            }
            return
        }
        // A throwing builder is reported as a single validation issue. A null body returns without
        // any message.
        val body = runCatching { PhoneGpsRouteValidator.buildCanonicalBody(route, publishedAtMs) }.getOrElse { error ->
            val issue = error.message ?: "线路规范化失败"
            mutableState.update { it.copy(validationIssues = listOf(issue), validationStepId = null, message = issue) }
            return
        } ?: return
        // submitting is set before the coroutine starts, so commands queued while the request is
        // in flight are already refused by handle.
        mutableState.update {
            it.copy(
                submitting = true,
                validationIssues = emptyList(),
                validationStepId = null,
                message = "线路发布中",
            )
        }
        onlineSubmitJob?.cancel()
        onlineSubmitJob = viewModelScope.launch {
            try {
                // Returns the saved route and the refreshed summary list, which replace the active
                // route and the list in one state update.
                val (savedRoute, routes) = withContext(ioDispatcher) {
                    PhoneGpsSaveOnlineNowAction(repository, route, body, this@PhoneGpsCollectionViewModel)()
                }
                mutableState.update {
                    it.copy(
                        summaries = routes,
                        activeRoute = savedRoute,
                        submitting = false,
                        validationStepId = null,
                        message = "线路已保存",
                    )
                }
                // Unbinding the recorder stops later GPS snapshots from appending to the published
                // route.
                trackRecorderActiveRouteUuid = null
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that cancelling the job really stops the coroutine;
                // only other errors become a retry message.
                throw error
            } catch (error: Throwable) {
                mutableState.update {
                    it.copy(
                        submitting = false,
                        validationStepId = null,
                        message = error.message ?: "线路保存失败，请重试",
                    )
                }
            } finally {
                onlineSubmitJob = null
            }
        }
    }


    // Opening the route that is already active skips storage and the network. It resets the
    // display, reseeds the recorder from that route's track and clears any edit, selection and
    // continuation candidate.
    private suspend fun openRoute(routeUuid: String) {
        val active = mutableState.value.activeRoute
        if (active != null && active.routeUuid == routeUuid) {
            val displaySnapshot = displayMotionTracker.reset()
            trackRecorder.seed(active.trackPath)
            // The recorder is bound again only for drafts or routes in continuation. A published
            // route's track is shown but never extended.
            trackRecorderActiveRouteUuid = routeUuid.takeIf { shouldRecordTrack(active) }
            mutableState.update {
                it.copy(
                    inlineEdit = null,
                    selectedAnchorStepId = null,
                    message = "",
                    continuationCandidate = null,
                ).withDisplaySnapshot(displaySnapshot)
            }
            return
        }
        // A read failure posts a message and is then rethrown, so the command loop also records
        // the error.
        val savedDraft = runCatching { draftStorage?.load(routeUuid) }.onFailure { error ->
            mutableState.update { it.copy(message = error.message ?: "手机 GPS 草稿读取失败") }
        }.getOrThrow()
        // Summaries, the route to open and the notice to show.
        val opened = when {
            // A local draft takes precedence over the server copy, so unsent edits are restored
            // instead of being overwritten.
            savedDraft != null -> Triple(
                mergeSummaries(mutableState.value.summaries, PhoneGpsRouteDraftScan(listOf(savedDraft))),
                savedDraft,
                "已恢复手机 GPS 本地草稿",
            )
            else -> {
                val source = routeRepository ?: error("线上线路服务不可用")
                // Uses the cached list when it is non-empty and fetches published routes only when
                // it is empty. A UUID missing from a non-empty cached list therefore fails as "not
                // found".
                val summaries = mutableState.value.summaries.takeIf { it.isNotEmpty() }
                    ?: source.listPublished()
                val summary = summaries.firstOrNull { it.routeUuid == routeUuid } ?: error("线上线路不存在")
                val loadedVoices = runCatching { fetchVoiceTemplates(source) }
                val voiceTemplates = mergeVoiceTemplates(loadedVoices.getOrNull() ?: emptyList())
                val detail = source.detail(summary.id)
                // The server detail is turned into an editable route and saved as a draft
                // immediately, so the next open of this UUID takes the local branch.
                val opened = detail.toEditableRoute(voiceTemplates, nowMs())
                persistRoute(opened)
                Triple(
                    summaries,
                    opened,
                    loadedVoices.exceptionOrNull()?.let { "在线语音模板暂不可用，已使用内置版本" } ?: "",
                )
            }
        }
        // The same reset, seed and bind sequence as the early-return branch, now applied to the
        // newly loaded route.
        val displaySnapshot = displayMotionTracker.reset()
        trackRecorder.seed(opened.second.trackPath)
        trackRecorderActiveRouteUuid = opened.second.routeUuid.takeIf { shouldRecordTrack(opened.second) }
        mutableState.update {
            it.copy(
                summaries = opened.first,
                activeRoute = opened.second,
                inlineEdit = null,
                selectedAnchorStepId = null,
                message = opened.third,
                continuationCandidate = null,
            ).withDisplaySnapshot(displaySnapshot)
        }
    }


    // Runs under the recorder lock. The display tracker sees every snapshot, but the track grows
    // only when the snapshot is available, carries a measurement and a route is bound.
    private fun updateGps(value: PhoneGpsAdapterSnapshot) = synchronized(recorderLock) {
        val displayUpdate = displayMotionTracker.update(value)
        // The size before appending tells whether append actually added a point, since the
        // recorder may keep the path unchanged.
        val beforeTrackSize = trackRecorder.snapshot().size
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
        // The active route is copied with the recorder's path only when it is the bound route and
        // the path size changed. Example: the recorder held 10 points and accepted one, giving 11,
        // so the route gets the 11-point path and a new updatedAtMs. A rejected point leaves 10
        // points and the same route object.
        val routeForSnapshot = when {
            activeRoute == null -> null
            activeRoute.routeUuid == recorderRouteUuid && trackPath.size != beforeTrackSize -> activeRoute.copy(
                trackPath = trackPath,
                updatedAtMs = nowMs(),
            )
            else -> activeRoute
        }
        // Drafts are written once per accepted point, not once per snapshot, which keeps storage
        // writes tied to real track growth.
        if (recorderRouteUuid != null && routeForSnapshot != null && trackPath.size != beforeTrackSize) {
            draftStorage?.save(routeForSnapshot)
        }
        mutableState.update {
            // The raw snapshot is stored even when it is unavailable, because availableMeasurement
            // later reads its state and reason.
            it.copy(activeRoute = routeForSnapshot, gps = value).withDisplaySnapshot(displayUpdate)
        }
    }

    // Refused while an inline edit is open, and manual route-finish steps cannot be removed here.
    // reorder renumbers the remaining steps, so orders stay 1..n with no gaps.
    private fun deleteRouteStepNow(routeStepId: String) {
        if (mutableState.value.inlineEdit != null) {
            throw IllegalArgumentException("请先确认或取消当前编辑")
        }
        val route = editableRoute()
        val step = route.routeSteps.firstOrNull { it.routeStepId == routeStepId }
            ?: throw IllegalStateException("路线步骤不存在")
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

    // An unchanged result from moveBefore, for example moving a step before itself, returns
    // without saving or posting a message.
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
        if (nextSteps == route.routeSteps) return
        updateRoute(
            route.copy(
                routeSteps = nextSteps,
                updatedAtMs = nowMs(),
            ),
            "路线顺序已更新",
        )
    }

    // Only a route already saved on the server, with a server id and a version above 0, can start
    // a partial recapture. The new route's UUID is bound to a freshly reset recorder so the
    // recaptured track starts empty.
    private suspend fun beginContinuationNow(thresholds: PhoneGpsContinuationThresholds) {
        if (mutableState.value.inlineEdit != null) {
            throw IllegalArgumentException("请先确认或取消当前编辑")
        }
        val oldRoute = editableRoute()
        if (oldRoute.serverId == null || oldRoute.serverVersion <= 0) {
            throw IllegalArgumentException("请先保存线路，再开始部分重采")
        }
        val next = PhoneGpsRouteContinuation.begin(
            oldRoute,
            thresholds,
            nowMs(),
        )
        // Thresholds are stored only after begin has succeeded, so a rejected begin does not
        // overwrite the saved settings.
        continuationSettingsStorage?.save(thresholds)
        trackRecorder.reset()
        trackRecorderActiveRouteUuid = next.routeUuid
        updateRoute(
            next,
            "已开始部分重采：请从新起点依次采集，系统会自动寻找旧线路接续点",
        )
        // Runs after updateRoute, because updateRoute does not touch the candidate or the
        // thresholds.
        mutableState.update {
            it.copy(
                continuationThresholds = thresholds,
                continuationCandidate = null,
            )
        }
    }


    // Does nothing when there is no candidate. After stitching, the recorder holds the repaired
    // track but is unbound, so further GPS does not extend the published route's path.
    private fun confirmContinuationNow() {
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

    // Only drops the candidate; the route stays in continuation. The next capture calls
    // offerContinuation again and may propose a new candidate.
    private fun rejectContinuationNow() {
        mutableState.update {
            it.copy(
                continuationCandidate = null,
                message = "已跳过当前接续点；可继续采集，或增加一个自定义过渡点后重试"
            )
        }
    }

    // Restores the route through PhoneGpsRouteContinuation.cancel and unbinds the recorder, so
    // recording stops until another begin.
    private fun cancelContinuationNow() {
        val cancelled = PhoneGpsRouteContinuation.cancel(editableRoute(), nowMs())
        trackRecorder.seed(cancelled.trackPath)
        trackRecorderActiveRouteUuid = null
        updateRoute(cancelled, "已取消部分重采，旧线路已恢复")
        mutableState.update { it.copy(continuationCandidate = null) }
    }

    // An index outside the path or an unchanged coordinate is ignored without saving.
    private fun moveTrackPointNow(command: PhoneGpsCollectionCommand.MoveTrackPoint) {
        require(mutableState.value.inlineEdit == null) { "请先确认或取消当前编辑" }
        val route = editableRoute()
        if (command.index !in route.trackPath.indices) return
        val trackPath = route.trackPath.toMutableList()
        val position = trackPath[command.index]
        if (command.latitude == position.latitude && command.longitude == position.longitude) return
        trackPath[command.index] = position.copy(
            latitude = command.latitude,
            longitude = command.longitude
        )
        // Reseeding keeps the recorder's copy equal to the edited path. Otherwise the next
        // accepted GPS point would make updateGps replace the path with the recorder's older
        // snapshot and undo this move.
        trackRecorder.seed(trackPath)
        updateRoute(
            route.copy(trackPath = trackPath, updatedAtMs = nowMs()),
            "轨迹描点已调整"
        )
    }

    private fun moveAnchorNow(command: PhoneGpsCollectionCommand.MoveAnchor) {
        require(mutableState.value.inlineEdit == null) { "请先确认或取消当前编辑" }
        val route = editableRoute()
        val index = route.routeSteps.indexOfFirst { it.routeStepId == command.routeStepId }
        // An unknown step, or a step without a location, is ignored without a message.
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
        val bearing = nearestTrackIndex?.let {
            PhoneGpsRouteContinuation.tangentBearing(route.trackPath, it)
        } ?: existing.bearingDegrees
        // Without a track the dragged position is used as it is, and the existing bearing is kept.
        val candidateLocation = existing.copy(
            latitude = nearestTrack?.latitude ?: command.latitude,
            longitude = nearestTrack?.longitude ?: command.longitude,
            bearingDegrees = bearing
        )
        // Dropping a no-op move avoids bumping updatedAtMs and posting a status when the
        // snap lands on the same point.
        if (candidateLocation == existing) return
        val steps = route.routeSteps.toMutableList()
        steps[index] = step.copy(location = candidateLocation)
        updateRoute(
            route.copy(routeSteps = steps, updatedAtMs = nowMs()),
            "项目锚点位置已更新"
        )
    }

    // Starts a transaction holding a copy of one step, with the item id passed for both item
    // slots. If a transaction is already open, tapping one of its steps only reselects it, and any
    // other step is refused with a message.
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
            // anchorFocusRequest is incremented on every start so the UI can refocus even when the
            // same step is chosen again.
            mutableState.update {
                it.copy(
                    selectedAnchorStepId = if (selected.location != null) selected.routeStepId else null,
                    anchorFocusRequest = it.anchorFocusRequest + 1,
                    inlineEdit = edit,
                    message = "",
                    validationIssues = emptyList(),
                    validationStepId = null
                )
            }
            return
        }
        if (existing.steps.any { it.routeStepId == routeStepId }) {
            selectInlineEditStepNow(routeStepId)
            return
        }
        mutableState.update {
            it.copy(
                message = "请先确认或取消当前编辑"
            )
        }
    }

    // Ignored when no edit is open or the step is not part of it. The map selection is cleared
    // when the chosen step has no location.
    private fun selectInlineEditStepNow(routeStepId: String) {
        val edit = mutableState.value.inlineEdit ?: return
        if (edit.steps.none { it.routeStepId == routeStepId }) return
        val selectedStep = edit.steps.firstOrNull { it.routeStepId == routeStepId }
        val selectedLocation = selectedStep?.location
        val updatedEdit = edit.copy(
            selectedStepId = routeStepId,
            message = ""
        )
        mutableState.update {
            it.copy(
                selectedAnchorStepId = if (selectedLocation != null) routeStepId else null,
                anchorFocusRequest = it.anchorFocusRequest + 1,
                inlineEdit = updatedEdit
            )
        }
    }

    // Allowed only for project or unassigned steps, and choosing the current project again does
    // nothing. The change stays inside the edit state until it is applied.
    private fun setInlineEditProjectNow(itemId: Int) {
        val edit = mutableState.value.inlineEdit ?: return
        require(edit.isProject || edit.isUnassignedGps) { "当前步骤不能切换考试项目" }
        val route = editableRoute()
        if (edit.isProject && edit.targetItemId == itemId) return
        val spec = phoneGpsRouteProjectCatalog.firstOrNull { it.itemId == itemId }
            ?: error("项目不在手机 GPS 项目矩阵")
        require(edit.steps.size == 1) { "点位编辑事务只能包含一个 GPS 点" }
        val step = edit.steps.single()
        // A new project id is made when the step has none, or when a step of a two-point project
        // is moved to a point project, so it no longer shares its id with the old pair.
        val projectId = when {
            edit.projectId == null -> UUID.randomUUID().toString()
            spec.mode == "point" && step.projectMode != null && step.projectMode != "point" ->
                UUID.randomUUID().toString()
            else -> edit.projectId
        }
        // Point projects always use role "point". Two-point projects keep an existing start or end
        // role and otherwise begin as "start". Example: an unassigned step moved to a range item
        // gets a new project id, role "start" and the start-template voice.
        val role = when {
            spec.mode == "point" -> "point"
            step.role == "start" || step.role == "end" -> step.role
            else -> "start"
        }
        val updatedStep = step.copy(
            type = "project_anchor",
            projectId = projectId,
            itemId = spec.itemId,
            projectName = spec.name,
            functionName = spec.functionName,
            projectMode = spec.mode,
            role = role,
            voice = route.defaultVoiceFor(spec, role)
        )
        val updatedEdit = edit.copy(
            projectId = projectId,
            targetItemId = spec.itemId,
            targetProjectMode = spec.mode,
            steps = listOf(updatedStep),
            selectedStepId = updatedStep.routeStepId,
            message = if (spec.mode == "point") {
                "已纠正当前 GPS 点的项目归属"
            } else {
                "已纠正当前 GPS 点；双点项目完整性将在发布前校验"
            }
        )
        mutableState.update {
            it.copy(
                selectedAnchorStepId = updatedStep.routeStepId,
                inlineEdit = updatedEdit
            )
        }
    }

    // Only steps that may choose an association can become standalone voice. All project fields
    // are cleared, and the voice is enabled with the trimmed text, which must be 1 to 1000
    // characters.
    private fun setInlineEditStandaloneNow(command: PhoneGpsCollectionCommand.SetInlineEditStandalone) {
        val edit = mutableState.value.inlineEdit ?: return
        require(edit.canChooseAssociation) { "只有待关联 GPS 点可以选择独立语音" }
        require(edit.steps.size == 1) { "独立语音一次只能关联一个 GPS 点" }
        val text = command.text.trim()
        require(text.isNotBlank() && text.length <= 1_000) { "道路提示语音必须为1..1000个字符" }
        // The template version is filled in only when the route has a template with this key;
        // otherwise it is null.
        val template = editableRoute().template(command.templateKey)
        val updatedStep = edit.steps.single().copy(
            type = "standalone_voice",
            projectId = null,
            itemId = null,
            projectName = null,
            functionName = null,
            projectMode = null,
            role = null,
            templateKey = command.templateKey,
            voice = PhoneGpsVoice(
                true,
                text,
                command.templateKey,
                template?.version
            )
        )
        mutableState.update {
            it.copy(
                selectedAnchorStepId = updatedStep.routeStepId,
                inlineEdit = edit.copy(
                    projectId = null,
                    targetItemId = null,
                    targetProjectMode = null,
                    steps = listOf(updatedStep),
                            message = "已选择独立语音，确认修改后才会写入线路"
                )
            )
        }
    }

    // Route-finish edits cannot delete their step. Removing the only step leaves the edit empty,
    // and applying it then removes the source step from the route.
    private fun deleteInlineEditStepNow(routeStepId: String) {
        val inlineEdit = mutableState.value.inlineEdit ?: return
        require(!inlineEdit.isRouteFinish) { "手工线路结束只编辑语音" }
        if (inlineEdit.steps.none { it.routeStepId == routeStepId }) return
        val remainingSteps = inlineEdit.steps.filter { it.routeStepId != routeStepId }
        // When the selected step is deleted, fall back to the first remaining step.
        val nextSelectedStepId = inlineEdit.selectedStepId.takeUnless { it == routeStepId }
            ?: remainingSteps.firstOrNull()?.routeStepId
        mutableState.update { state ->
            state.copy(
                selectedAnchorStepId = nextSelectedStepId,
                inlineEdit = inlineEdit.copy(
                    steps = remainingSteps,
                    selectedStepId = nextSelectedStepId,
                    recaptureCandidate = inlineEdit.recaptureCandidate.takeUnless { it?.routeStepId == routeStepId },
                    message = "已删除当前 GPS 点，点击确认修改后才会写入线路"
                )
            )
        }
    }

    // Works only on the edit copy of the step. Disabling always clears the text. An already
    // enabled voice takes the new text as given, trimmed. Enabling a disabled voice with blank
    // text falls back to the route template's text for its key, then to the built-in default text.
    private fun updateInlineEditVoiceNow(command: PhoneGpsCollectionCommand.UpdateInlineEditVoice) {
        val inlineEdit = mutableState.value.inlineEdit ?: return
        val route = editableRoute()
        val step = inlineEdit.steps.firstOrNull { it.routeStepId == command.routeStepId } ?: return
        // Text used when a disabled voice is switched on without any text of its own.
        val template = step.voice.templateKey?.let { key ->
            route.template(key)?.text?.takeIf { it.isNotBlank() }
        } ?: defaultPhoneGpsVoiceTemplates().firstOrNull { it.templateKey == step.voice.templateKey }?.defaultVoiceText
        val nextText = when {
            !command.enabled -> null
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
                    message = ""
                )
            )
        }
    }

    // Builds a pending relocation for one step. It requires an existing location, an available
    // measurement, a measurement different from the step's current one, and one not used by any
    // other step. The route is changed only on apply.
    private fun requestInlineRecaptureNow(routeStepId: String) {
        val inlineEdit = mutableState.value.inlineEdit ?: return
        val selected = inlineEdit.steps.firstOrNull { it.routeStepId == routeStepId } ?: return
        val oldLocation = selected.location
        if (oldLocation == null) {
            mutableState.update { state ->
                state.copy(
                    inlineEdit = inlineEdit.copy(message = "当前步骤没有 GPS 点，不能重采")
                )
            }
            return
        }
        val measurement = availableMeasurement()
        if (measurement == null) {
            mutableState.update { state ->
                state.copy(
                    inlineEdit = inlineEdit.copy(message = state.gps.reason.ifBlank { "暂无可用 GPS 测量" })
                )
            }
            return
        }
        if (measurement.measurementId == oldLocation.measurementId) {
            mutableState.update { state ->
                state.copy(
                    inlineEdit = inlineEdit.copy(message = "请等待新的 GPS 测量后再重采")
                )
            }
            return
        }
        // The ids already held by steps inside the edit are checked separately from the rest of
        // the route.
        val stepMeasurementIds = inlineEdit.steps.mapNotNull { it.location?.measurementId }.toSet()
        // Steps of the saved route that are not part of the inline edit must not already use this measurement.
        val usedElsewhere = editableRoute().routeSteps.asSequence()
            .filterNot { routeStep -> inlineEdit.steps.map { it.routeStepId }.contains(routeStep.routeStepId) }
            .mapNotNull { it.location?.measurementId }
            .any { it == measurement.measurementId }
        if (usedElsewhere || measurement.measurementId in stepMeasurementIds) {
            mutableState.update { state ->
                state.copy(
                    inlineEdit = inlineEdit.copy(message = "当前 GPS 测量已被其他点位使用，请等待新测量")
                )
            }
            return
        }
        // Stores both the old and the new location, so apply can verify the step has not moved
        // since the candidate was taken.
        mutableState.update { state ->
            state.copy(
                selectedAnchorStepId = routeStepId,
                anchorFocusRequest = state.anchorFocusRequest + 1,
                inlineEdit = inlineEdit.copy(
                    selectedStepId = routeStepId,
                    recaptureCandidate = PhoneGpsRecaptureCandidate(
                        routeStepId,
                        oldLocation,
                        measurement.toRouteLocationFact()
                    ),
                    message = "临时定位已刷新，保存修改后生效"
                )
            )
        }
    }


    // Rebuilds the route with the staged step in the source step's place. Example: steps A, B, C,
    // F (manual finish) with source B and replacement B' give A, B', C followed by F, numbered 1
    // to 4. An empty replacement simply removes B.
    private fun applyInlineEditNow() {
        val current = mutableState.value
        require(!current.submitting) { "线路正在发布，请稍候" }
        val edit = current.inlineEdit ?: return
        val route = editableRoute()
        var replacement = edit.steps
        // More than one staged step is refused, so the transaction only ever swaps one step for
        // zero or one.
        require(replacement.size <= 1) { "点位编辑事务只能包含一个 GPS 点" }
        if (edit.isProject && replacement.isNotEmpty()) {
            val spec = phoneGpsRouteProjectCatalog.firstOrNull { it.itemId == edit.targetItemId }
                ?: error("项目不在手机 GPS 项目矩阵")
            val source = replacement.single()
            // Point projects keep the captured step's item fields and only force type and role;
            // two-point projects take mode, item and function name from the catalog. Both stay
            // project_anchor steps.
            val normalized = if (spec.mode == "point") {
                source.copy(
                    type = "project_anchor",
                    role = "point",
                )
            } else {
                require(source.role in setOf("start", "end")) { "双点项目缺少有效角色" }
                source.copy(
                    type = "project_anchor",
                    projectMode = spec.mode,
                    itemId = spec.itemId,
                    projectName = spec.name,
                    functionName = spec.functionName,
                )
            }
            replacement = listOf(normalized)
        }
        edit.recaptureCandidate?.let { candidate ->
            val original = replacement.firstOrNull { it.routeStepId == candidate.routeStepId }
                ?: error("重采目标已被删除")
            // The stored original must still equal the step's location; otherwise the candidate is
            // stale and apply fails.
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
            replacement = emptyList()
        }
        // Every enabled voice must have non-blank text. The message numbers steps from 1.
        replacement.forEachIndexed { index, step ->
            require(!step.voice.enabled || !step.voice.text.isNullOrBlank()) {
                "第${index + 1}个步骤启用语音但文本为空"
            }
        }
        // Steps without the manual finish are handled separately. A source that is itself the
        // manual finish is not found there, so its index is -1 and the replacement goes to the
        // end.
        val sources = setOf(edit.sourceStepId)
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
        // coerceIn keeps the index valid once the source has been removed. Example: the source at
        // index 3 of 4 steps leaves 3 remaining, so the replacement is inserted at 3, the end.
        active.addAll(insertAt.coerceIn(0, active.size), replacement)
        val updated = route.copy(
            routeSteps = reorder(active + tail),
            updatedAtMs = nowMs(),
        )
        // Saves directly instead of through updateRoute so the recaptured display anchor, the
        // surviving selection and the summary order can all be set in one state update.
        persistRoute(updated)
        // The selection is kept only if the selected step is still in the route after the
        // replacement.
        val selected = edit.selectedStepId?.takeIf { id -> updated.routeSteps.any { it.routeStepId == id } }
        val anchors = mutableState.value.displayAnchors.filterKeys { id ->
            updated.routeSteps.any { it.routeStepId == id }
        }.toMutableMap()
        // A recaptured step's display anchor switches to the new location at once, instead of
        // waiting for the display tracker.
        edit.recaptureCandidate?.let { candidate ->
            anchors[candidate.routeStepId] = candidate.replacement
        }
        mutableState.update { latest ->
            latest.copy(
                summaries = latest.summaries
                    .filterNot { it.routeUuid == updated.routeUuid }
                    .plus(updated.toLocalSummary())
                    .sortedWith(ApplyInlineEditNowComparator()),
                activeRoute = updated,
                inlineEdit = null,
                selectedAnchorStepId = selected,
                displayAnchors = anchors,
                message = "路线编辑已确认并保存",
            )
        }
    }

    // Discards the edit without touching the route, and clears the map selection only when it
    // pointed at the edited source step.
    private fun cancelInlineEditNow() {
        val sourceStep = mutableState.value.inlineEdit?.sourceStepId
        mutableState.update { current ->
            current.copy(
                inlineEdit = null,
                selectedAnchorStepId = current.selectedAnchorStepId
                    ?.takeUnless { it == sourceStep },
                message = "已取消编辑，线路未改变",
            )
        }
    }

    // A null item id captures an unassigned point. For two-point items the role depends on open
    // projects: when the route holds a start without an end for this item, the capture is that
    // project's end and reuses its id; otherwise it is a new start with a fresh UUID.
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
        val pending = if (spec.mode != "point") route.incompleteProject(spec.itemId) else null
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
        val voiceTemplate = route.template(templateKey) ?: error("缺少语音模板：$templateKey")
        // Mode "zone_range" is kept as it is, "point" stays point, and any other catalog mode is
        // stored as "range".
        val target = PhoneGpsCaptureTarget.Project(
            voice = voiceTemplate.toVoice(),
            projectId = pending?.first ?: UUID.randomUUID().toString(),
            spec = spec,
            mode = if (spec.mode == "point") "point" else if (spec.mode == "zone_range") "zone_range" else "range",
            role = eventType,
        )
        beginCapture(target)
    }

    // Custom text builds an ad hoc template with key "custom_voice" that is used for this capture
    // only and never added to the route's templates. Without custom text the route template for
    // the key must exist.
    private fun captureStandaloneNow(command: PhoneGpsCollectionCommand.CaptureStandalone) {
        require(mutableState.value.inlineEdit == null) { "请先确认或取消当前编辑" }
        val route = editableRoute()
        val templateValue = command.customText?.let { text ->
            PhoneGpsEditableVoiceTemplate(
                templateKey = "custom_voice",
                templateType = "standalone_voice",
                stepRole = "point",
                enabled = true,
                text = text.trim(),
            )
        } ?: route.template(command.templateKey)
            ?: error("道路提示模板不存在")
        // Disabled or empty templates are refused, so every standalone step carries a spoken text.
        require(templateValue.enabled && !templateValue.text.isNullOrBlank()) { "道路提示语音不能为空" }
        beginCapture(PhoneGpsCaptureTarget.Standalone(templateValue.toVoice(), templateValue.templateKey))
    }

    private fun beginCapture(target: PhoneGpsCaptureTarget) {
        // When no measurement is available, availableMeasurement has already posted the reason, so
        // the method just returns.
        val measurement = availableMeasurement() ?: return
        require(!target.voice.enabled || !target.voice.text.orEmpty().isBlank()) { "启用语音时文本不能为空" }
        // One GPS measurement can anchor only one step, so repeated taps before a new fix arrives
        // are refused.
        require(
            editableRoute().routeSteps
                .mapNotNull { it.location?.measurementId }
                .none { it == measurement.measurementId }
        ) {
            "当前 GPS 测量已被其他步骤使用，请等待新的测量"
        }
        commitCapture(target, measurement)
    }


    // Adds a captured step before any manual finish steps, then lets reorder number the list from
    // 1. Example: steps A, B, F plus new S give A, B, S, F numbered 1 to 4.
    private fun commitCapture(
        target: PhoneGpsCaptureTarget,
        measurement: PhoneGpsMeasurement,
    ) {
        val route = editableRoute()
        val stepId = UUID.randomUUID().toString()
        // The order of 0 is a placeholder; reorder assigns the real position before the route
        // is stored.
        val step = when (target) {
            is PhoneGpsCaptureTarget.Standalone -> PhoneGpsRouteStep(
                routeStepId = stepId,
                order = 0,
                type = "standalone_voice",
                templateKey = target.templateKey,
                voice = target.voice,
                location = measurement.toRouteLocationFact(),
            )
            is PhoneGpsCaptureTarget.Project -> PhoneGpsRouteStep(
                routeStepId = stepId,
                order = 0,
                type = "project_anchor",
                projectId = target.projectId,
                itemId = target.spec.itemId,
                projectName = target.spec.name,
                functionName = target.spec.functionName,
                projectMode = target.mode,
                role = target.role,
                voice = target.voice,
                location = measurement.toRouteLocationFact(),
            )
            PhoneGpsCaptureTarget.Unassigned -> PhoneGpsRouteStep(
                routeStepId = stepId,
                order = 0,
                type = "unassigned_gps",
                voice = target.voice,
                location = measurement.toRouteLocationFact(),
            )
        }
        val manualFinishSteps = route.routeSteps.filter {
            it.type == "route_finish_manual"
        }
        val baseSteps = route.routeSteps.filterNot {
            it.type == "route_finish_manual"
        }
        val updatedRoute = route.copy(
            routeSteps = reorder(baseSteps + step + manualFinishSteps),
            updatedAtMs = nowMs(),
        )
        val current = mutableState.value
        // Only when the display tracker reports stationary or starting is the display's
        // measurement kept as the new step's display anchor. While moving, no display anchor is
        // set.
        val displayAnchor = if (
            current.displayMotionState in setOf(
                PhoneGpsDisplayMotionState.STATIONARY,
                PhoneGpsDisplayMotionState.STARTING,
            )
        ) {
            current.displayMeasurement?.toRouteLocationFact()
        } else {
            null
        }
        updateRoute(
            updatedRoute,
            if (target is PhoneGpsCaptureTarget.Unassigned) {
                "GPS 点已保存，请在左侧添加语音或关联项目"
            } else {
                "路线步骤已保存"
            },
            displayAnchor?.let { stepId to it },
        )
        // Runs after saving, so the continuation search sees the route that includes the new step.
        offerContinuation(stepId)
    }

    // Only acts during a partial recapture. Each new capture either proposes a candidate or
    // replaces the message with a no-match hint.
    private fun offerContinuation(stepId: String) {
        val route = editableRoute()
        if (route.continuationSource == null) return
        val candidate = PhoneGpsRouteContinuation.findCandidate(route, stepId)
        mutableState.update {
            it.copy(
                continuationCandidate = candidate,
                message = if (candidate == null) {
                    "暂未找到可自动接续的位置；可继续采集，或增加一个自定义过渡点后重试"
                } else {
                    "发现可接回旧线路的“${candidate.projectName}”"
                },
            )
        }
    }

    // Applies a route transform, stamps it with the current time and saves it through updateRoute.
    private fun mutate(
        message: String,
        transform: (PhoneGpsEditableRoute) -> PhoneGpsEditableRoute,
    ) {
        val updated = transform(editableRoute()).copy(updatedAtMs = nowMs())
        updateRoute(
            route = updated,
            message = message,
        )
    }

    // Without draft storage nothing is written. A failing save throws before any state is changed.
    private fun persistRoute(route: PhoneGpsEditableRoute) {
        draftStorage?.save(route)
    }

    // The single path for committing route edits. It saves first, so a storage failure leaves
    // state untouched and the command loop reports it. It then prunes display anchors and
    // selection to the surviving steps, replaces the summary entry, sorts summaries newest first
    // and clears validation issues.
    private fun updateRoute(
        route: PhoneGpsEditableRoute,
        message: String,
        displayAnchor: Pair<String, PhoneGpsLocationFact>? = null,
    ) {
        persistRoute(route)
        mutableState.update {
            val routeStepIds = route.routeSteps.map { step -> step.routeStepId }.toSet()
            val displayAnchors = it.displayAnchors.filterKeys(routeStepIds::contains).toMutableMap()
            if (displayAnchor != null) displayAnchors[displayAnchor.first] = displayAnchor.second
            it.copy(
                activeRoute = route,
                displayAnchors = displayAnchors,
                summaries = (it.summaries.filterNot { summary ->
                    summary.routeUuid == route.routeUuid
                } + route.toLocalSummary()).sortedByDescending { summary -> summary.updatedAt },
                selectedAnchorStepId = it.selectedAnchorStepId?.takeIf(routeStepIds::contains),
                message = message,
                validationIssues = emptyList(),
                validationStepId = null,
            )
        }
    }

    // Throws when no route is open. Inside a command this becomes the state message.
    private fun editableRoute(): PhoneGpsEditableRoute = mutableState.value.activeRoute
        ?: error("请先打开手机 GPS 线路")

    // Only a measurement in the AVAILABLE state counts. Otherwise the snapshot's reason, or a
    // fallback text when the reason is blank, becomes the message and null is returned.
    private fun availableMeasurement(): PhoneGpsMeasurement? {
        val gps = mutableState.value.gps
        return gps.measurement?.takeIf { gps.state == PhoneGpsAvailabilityState.AVAILABLE }
            ?: run {
                mutableState.update { state -> state.copy(message = gps.reason.ifBlank { "暂无可用 GPS 测量" }) }
                null
            }
    }

    // A null key matches templates whose key is also null.
    private fun PhoneGpsEditableRoute.template(key: String?): PhoneGpsEditableVoiceTemplate? =
        voiceTemplates.firstOrNull { it.templateKey == key }

    private fun PhoneGpsEditableRoute.defaultVoiceFor(
        spec: PhoneGpsRouteProjectSpec,
        role: String,
    ): PhoneGpsVoice {
        // The end role uses the end template when the spec has one; everything else uses the start
        // template.
        val templateKey = if (role == "end") {
            spec.endTemplateKey
        } else {
            null
        } ?: spec.startTemplateKey
        val template = template(templateKey)
        val fallback = defaultPhoneGpsVoiceTemplates().firstOrNull { it.templateKey == templateKey }
        // Enabled comes from the route's template, then the built-in default, then false. Text is
        // kept only when the voice is enabled and the text is non-blank. Example: a route template
        // that is disabled yields enabled false and null text, even if a default text exists.
        val enabled = template?.enabled ?: fallback?.defaultEnabled ?: false
        val text = (template?.text ?: fallback?.defaultVoiceText)
            ?.takeIf { enabled && it.isNotBlank() }
        return PhoneGpsVoice(enabled = enabled, text = text,
            templateKey = template?.templateKey ?: fallback?.templateKey ?: templateKey,
            templateVersion = template?.version ?: fallback?.version)
    }

    // A project is incomplete when it has a start anchor but no end anchor yet.
    private fun PhoneGpsEditableRoute.incompleteProject(itemId: Int): Pair<String, List<PhoneGpsRouteStep>>? =
        routeSteps.filter { it.itemId == itemId && it.projectId != null }
            .groupBy { it.projectId.orEmpty() }
            .entries
            .firstOrNull { entry ->
                entry.value.any { it.role == "start" } &&
                    entry.value.none { it.role == "end" }
            }?.toPair()

    // Text is trimmed and dropped when the template is disabled or blank, so a disabled voice
    // never carries text.
    private fun PhoneGpsEditableVoiceTemplate.toVoice(): PhoneGpsVoice = PhoneGpsVoice(
        enabled = enabled,
        text = text?.trim()?.takeIf { enabled && it.isNotBlank() },
        templateKey = templateKey,
        templateVersion = version,
    )

    // Keeps only the last manual finish step, moves it to the end and renumbers from 1.
    private fun reorder(steps: List<PhoneGpsRouteStep>): List<PhoneGpsRouteStep> =
        (steps.filterNot { it.type == "route_finish_manual" } +
            steps.filter { it.type == "route_finish_manual" }.takeLast(1))
            .mapIndexed { index, step ->
                step.copy(order = index + 1)
            }

    // Drafts without a server id, and routes in a partial recapture, are the only routes whose GPS
    // track is recorded.
    private fun shouldRecordTrack(route: PhoneGpsEditableRoute): Boolean =
        route.serverId == null || route.continuationSource != null

    // Builds the summary from a submit result: id, status, version, hash and time come from the
    // server, while distance and counts come from the local route.
    internal fun PhoneGpsEditableRoute.toSummary(
        result: PhoneGpsRouteSubmitResult,
    ): PhoneGpsRouteSummary {
        // Sums the distances between consecutive points. Example: 3 points give 2 segments; fewer
        // than 2 points give 0.
        val distanceMeters = trackPath.zipWithNext().sumOf { (from, to) ->
            phoneGpsDistanceMeters(from.latitude, from.longitude, to.latitude, to.longitude)
        }
        // markerCount counts only steps that have a location, and projectCount counts distinct
        // non-null project ids.
        return PhoneGpsRouteSummary(
            id = result.id,
            routeUuid = routeUuid,
            fieldId = fieldId,
            name = name,
            productLine = "phone_gps",
            schemaKind = "km3_phone_gps_route",
            schemaVersion = 3,
            coordSys = "wgs84",
            status = result.status,
            version = result.version,
            sha256 = result.sha256,
            distanceMeters = distanceMeters,
            pointCount = trackPath.size,
            markerCount = routeSteps.count { it.location != null },
            projectCount = routeSteps.mapNotNull { it.projectId }.distinct().size,
            updatedAt = result.updatedAt,
        )
    }
}

internal fun PhoneGpsCollectionUiState.withDisplaySnapshot(
    snapshot: PhoneGpsDisplaySnapshot
): PhoneGpsCollectionUiState {
    // Anchors and the selection only survive for steps that still exist in the route or inline edit.
    val validStepIds = (activeRoute?.routeSteps.orEmpty().map { it.routeStepId } +
        inlineEdit?.steps.orEmpty().map { it.routeStepId }).toSet()
    // Copies every display field from the tracker snapshot in one step, so the map never shows a
    // trail from one snapshot with the state from another.
    return copy(
        displayMeasurement = snapshot.displayMeasurement,
        displayAccuracyMeters = snapshot.displayAccuracyMeters,
        displayTrailSegments = snapshot.trailSegments,
        displayMotionState = snapshot.state,
        displayDirectionDegrees = snapshot.directionDegrees,
        displayReason = snapshot.reason,
        displayAnchors = displayAnchors.filterKeys(validStepIds::contains),
        selectedAnchorStepId = selectedAnchorStepId?.takeIf(validStepIds::contains)
    )
}

/**
 * Maps the first validation issue's path to a step id. Example: "route_steps[2].voice" gives the
 * third step's id. "project[abc]" gives the first step whose project id is "abc".
 */
internal fun PhoneGpsEditableRoute.validationStepId(
    issues: List<PhoneGpsRouteValidationIssue>
): String? {
    val path = issues.firstOrNull()?.path.orEmpty()
    val index = Regex("""route_steps\[(\d+)]""").find(path)
        ?.groupValues
        ?.getOrNull(1)
        ?.toIntOrNull()
    // A route-steps index that is out of range returns null and does not fall back to the project
    // pattern.
    if (index != null) return routeSteps.getOrNull(index)?.routeStepId

    val projectId = Regex("""project\[([^]]+)]""").find(path)
        ?.groupValues
        ?.getOrNull(1)
    return projectId?.let { id -> routeSteps.firstOrNull { it.projectId == id }?.routeStepId }
}

/**
 * Keeps the built-in template order and replaces each default with the remote template of the same
 * key. Remote templates with new keys are appended in remote order. Example: defaults A and B with
 * remote B2 and C give A, B2, C.
 */
internal fun mergeVoiceTemplates(
    remote: List<PhoneGpsVoiceTemplate>
): List<PhoneGpsVoiceTemplate> {
    val defaults = defaultPhoneGpsVoiceTemplates()
    // When the remote list repeats a key, only its first entry is used.
    val remoteByKey = remote.distinctBy { it.templateKey }.associateBy { it.templateKey }
    val defaultKeys = defaults.map { it.templateKey }.toSet()
    return defaults.map { remoteByKey[it.templateKey] ?: it } +
        remote.filter { it.templateKey !in defaultKeys }
}

/**
 * An unsaved draft gets id 0, status "draft" and an empty hash. With no track, distance and point
 * count fall back to the step locations. Example: 3 anchors with no track give pointCount 3 and
 * the distance of 2 anchor-to-anchor segments.
 */
internal fun PhoneGpsEditableRoute.toLocalSummary(): PhoneGpsRouteSummary {
    val anchors = routeSteps.mapNotNull { it.location }
    val trackDistance = trackPath.zipWithNext().sumOf { (from, to) ->
        phoneGpsDistanceMeters(from.latitude, from.longitude, to.latitude, to.longitude)
    }
    val anchorDistance = anchors.zipWithNext().sumOf { (from, to) ->
        phoneGpsDistanceMeters(from.latitude, from.longitude, to.latitude, to.longitude)
    }
    return PhoneGpsRouteSummary(
        id = serverId ?: 0L,
        routeUuid = routeUuid,
        fieldId = fieldId,
        name = name,
        productLine = "phone_gps",
        schemaKind = "km3_phone_gps_route",
        schemaVersion = 3,
        coordSys = "wgs84",
        status = serverStatus ?: "draft",
        version = serverVersion,
        sha256 = "",
        distanceMeters = if (trackPath.isNotEmpty()) trackDistance else anchorDistance,
        pointCount = if (trackPath.isNotEmpty()) trackPath.size else anchors.size,
        markerCount = anchors.size,
        projectCount = routeSteps.mapNotNull { it.projectId }.distinct().size,
        updatedAt = updatedAtMs
    )
}

/**
 * A local draft replaces any remote summary with the same UUID, so unsent edits show over the
 * server copy. The list is sorted by updatedAt, newest first.
 */
internal fun mergeSummaries(
    remote: List<PhoneGpsRouteSummary>,
    local: PhoneGpsRouteDraftScan?
): List<PhoneGpsRouteSummary> {
    val localRoutes = local?.routes.orEmpty().associateBy { it.routeUuid }
    // distinctBy removes remote duplicates, keeping the first entry for each UUID.
    return (remote.filter { it.routeUuid !in localRoutes } +
        localRoutes.values.map(PhoneGpsEditableRoute::toLocalSummary))
        .distinctBy { it.routeUuid }
        .sortedByDescending { it.updatedAt }
}
