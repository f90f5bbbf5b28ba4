package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.PhoneGpsRouteDataSource
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftScanner
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftStorage
import cn.elrozo.coach.location.PhoneGpsDisplayMotionTracker
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhoneGpsCollectionViewModel(
    private val routeRepository: PhoneGpsRouteDataSource?,
    private val ioDispatcher: CoroutineDispatcher,
    internal val draftStorage: PhoneGpsRouteDraftStorage?,
) : ViewModel() {

    internal val mutableState = MutableStateFlow(PhoneGpsCollectionUiState())
    val state: StateFlow<PhoneGpsCollectionUiState> = mutableState.asStateFlow()
    private val commands = Channel<PhoneGpsCollectionCommand>(Channel.UNLIMITED)
    private val displayMotionTracker = PhoneGpsDisplayMotionTracker()

    private fun enqueue(command: PhoneGpsCollectionCommand) {
        // The channel is unlimited, so trySend only fails once the channel is closed; getOrThrow
        // then raises at the call site instead of losing the command.
        commands.trySend(command).getOrThrow()
    }

    fun deleteRoute(routeUuid: String? = null) {
        // Ignore deletes while another submit is in flight, so two remote requests never race on
        // the same state.
        if (mutableState.value.submitting) return
        val activeRoute = mutableState.value.activeRoute
        val targetUuid = routeUuid ?: activeRoute?.routeUuid ?: run {
            mutableState.update { it.copy(lastMessage = "线上线路不存在") }
            return
        }
        val summary = mutableState.value.summaries.find { it.routeUuid == targetUuid }
        // A draft that fails to load counts as no draft; the delete still goes ahead using the
        // summary or the active route.
        val editableRoute = runCatching { draftStorage?.load(targetUuid) }.getOrNull()
        // A summary id or version of 0 or less counts as absent, so the code falls back to the
        // active route and then the stored draft; both id and version must resolve for a remote
        // delete.
        val serverId = summary?.id?.takeIf { it > 0L } ?: activeRoute?.serverId ?: editableRoute?.serverId
        val serverVersion = summary?.version?.takeIf { it > 0 }
            ?: activeRoute?.serverVersion?.takeIf { it > 0 }
            ?: editableRoute?.serverVersion?.takeIf { it > 0 }
        // Routes known to the server are deleted remotely; otherwise only the local draft is removed.
        if (serverId != null && serverVersion != null) {
            val repository = routeRepository
            if (repository == null) {
                mutableState.update { it.copy(lastMessage = "线上线路删除服务不可用") }
                return
            }
            viewModelScope.launch {
                mutableState.update {
                    it.copy(
                        submitting = true,
                        lastMessage = "",
                    )
                }
                runCatching {
                    withContext(ioDispatcher) {
                        repository.delete(serverId, targetUuid, serverVersion)
                        // Reload the list from the server after deleting rather than filtering
                        // locally, so the displayed versions match the server.
                        val summaries = repository.listSummaries()
                        val scan = draftStorage?.listLocalPaths()?.let { PhoneGpsRouteDraftScanner.scan(it) }
                        summaries to scan
                    }
                }.onSuccess { (summaries, scan) ->
                    val displaySummaries = mergeSummaries(summaries, scan)
                    // Re-read activeRoute after the IO work: the user may have switched routes
                    // while the delete ran, so the state captured before launch can be stale.
                    val deletedActive = mutableState.value.activeRoute?.routeUuid == targetUuid
                    val displaySnapshot = if (deletedActive) displayMotionTracker.reset() else null
                    mutableState.update {
                        val nextState = it.copy(
                            summaries = displaySummaries,
                            activeRoute = if (it.activeRoute?.routeUuid == targetUuid) null else it.activeRoute,
                            selectedRouteUuid = if (routeUuid == null) targetUuid else null,
                            displayAnchors = if (deletedActive) emptyMap() else it.displayAnchors,
                            inlineEdit = if (deletedActive) null else it.inlineEdit,
                            submitting = false,
                            lastMessage = "线路已删除",
                            corruptFiles = scan?.corruptFiles.orEmpty(),
                        )
                        // Apply the reset snapshot on top of the copied state so display fields
                        // start fresh.
                        displaySnapshot?.let { snapshot -> nextState.withDisplaySnapshot(snapshot) } ?: nextState
                    }
                }.onFailure { error ->
                    mutableState.update { it.copy(submitting = false, lastMessage = error.message ?: "线路删除失败") }
                }
            }
            return
        }
        runCatching {
            draftStorage?.delete(targetUuid)
        }.onFailure { error ->
            mutableState.update { it.copy(lastMessage = error.message ?: "手机 GPS 草稿删除失败") }
            // Leave the state untouched if the local delete throws, so a draft still on disk is
            // never hidden from the list.
            return
        }
        val deletedActive = activeRoute?.routeUuid == targetUuid
        // Reset motion tracking only when the shown route goes away, so leftover anchors don't
        // animate against a missing route.
        val displaySnapshot = if (deletedActive) displayMotionTracker.reset() else null
        mutableState.update {
            val nextState = it.copy(
                summaries = it.summaries.filterNot { item -> item.routeUuid == targetUuid },
                activeRoute = if (it.activeRoute?.routeUuid == targetUuid) null else it.activeRoute,
                selectedRouteUuid = if (routeUuid == null) targetUuid else null,
                displayAnchors = if (deletedActive) emptyMap() else it.displayAnchors,
                inlineEdit = if (deletedActive) null else it.inlineEdit,
                lastMessage = "线路已删除",
            )
            displaySnapshot?.let { snapshot -> nextState.withDisplaySnapshot(snapshot) } ?: nextState
        }
    }

}
