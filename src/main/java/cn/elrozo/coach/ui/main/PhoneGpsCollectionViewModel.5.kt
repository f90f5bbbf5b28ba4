package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.PhoneGpsEditableVoiceTemplate
import cn.elrozo.coach.data.road.PhoneGpsRouteDataSource
import cn.elrozo.coach.data.road.PhoneGpsRouteValidator
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class PhoneGpsCollectionViewModel(
    private val routeRepository: PhoneGpsRouteDataSource? = null,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {
    private var onlineSubmitJob: Job? = null
    private val mutableState = MutableStateFlow(PhoneGpsCollectionUiState())
    val state: StateFlow<PhoneGpsCollectionUiState> = mutableState
    private var trackRecorderActiveRouteUuid: String? = null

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
                // The id is "custom_" plus the first 12 hex digits of a dashless random UUID, for
                // example "custom_3f2a9c1b7d4e". The text is trimmed before both the length check
                // and storage, so a 1000-character limit applies after trimming.
                route.copy(voiceTemplates = route.voiceTemplates + PhoneGpsEditableVoiceTemplate(
                    "custom_" + UUID.randomUUID().toString().replace("-", "").take(12),
                    "standalone_voice",
                    voiceType = "point",
                    active = true,
                    text = command.text.trim(),
                    sortOrder = 1,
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

    // Only GPS updates and SaveOnline pass while submitting. SaveOnline then returns early on its
    // own submitting check.
    private fun PhoneGpsCollectionCommand.isWriteCommand(): Boolean = this !is PhoneGpsCollectionCommand.Gps &&
        this !is PhoneGpsCollectionCommand.SaveOnline

    // Publishing needs, in this order, no publish already running, no inline edit open, an active
    // route, no unfinished continuation, and an available repository. Each unmet condition sets a
    // message and returns without publishing.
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
        // One timestamp is read and shared by validation and the canonical body, so both see the
        // same publish time.
        val publishedAtMs = nowMs()
        val validation = PhoneGpsRouteValidator.validateBeforePublish(route, publishedAtMs)
        // On validation failure the issues are joined with "；" into the message, and the step to
        // highlight comes from those issues.
        if (!validation.isValid) {
            val issues = validation.issues.map { it.toString() }
            mutableState.update {
                it.copy(
                    saveIssues = issues,
                    firstInvalidRouteStepId = route.validationStepId(validation.issues),
                    message = issues.joinToString("；"),
                )
            }
            return
        }
        // A throw from canonicalisation becomes a single save issue, using the exception message
        // or a fixed fallback, and publishing stops. A null body also stops it, but silently,
        // leaving the state unchanged.
        val body = runCatching { PhoneGpsRouteValidator.buildCanonicalBody(route, publishedAtMs) }.getOrElse { error ->
            val issue = error.message ?: "线路规范化失败"
            mutableState.update { it.copy(saveIssues = listOf(issue), firstInvalidRouteStepId = null, message = issue) }
            return
        } ?: return
        // Submitting is set before the launch, so write commands arriving during the IO call are
        // rejected by handle. Old issues and the invalid-step marker are cleared here.
        mutableState.update {
            it.copy(
                submitting = true,
                saveIssues = emptyList(),
                firstInvalidRouteStepId = null,
                message = "线路发布中",
            )
        }
        // The submitting check above already returns early, so any job still held here is one that
        // has not yet cleared itself; it is cancelled before a new publish starts.
        onlineSubmitJob?.cancel()
        onlineSubmitJob = viewModelScope.launch {
            try {
                val saved = withContext(ioDispatcher) {
                    persistRoute(repository, route, body)
                }
                val (savedRoute, routes) = saved
                mutableState.update {
                    it.copy(
                        routes = routes,
                        activeRoute = savedRoute,
                        submitting = false,
                        firstInvalidRouteStepId = null,
                        message = "线路已保存",
                    )
                }
                // After a successful save the recorder's route marker is dropped, so the next
                // recording starts fresh against the saved route.
                trackRecorderActiveRouteUuid = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                mutableState.update {
                    it.copy(
                        submitting = false,
                        firstInvalidRouteStepId = null,
                        message = error.message ?: "线路保存失败，请重试",
                    )
                }
            } finally {
                // Cleared on every exit, including cancellation, so the field never holds a
                // finished job.
                onlineSubmitJob = null
            }
        }
    }

}
