/*
 * Holds the editable state of one road-test route collection: a root session plus its supplement
 * sessions, each wrapped in a Km3Collector and keyed by collection id. Most public actions are
 * queued as closures on an unbounded channel that one coroutine drains in order on the dispatcher,
 * so the collector map, the dirty set and the root and active ids are mutated sequentially. Each
 * mutation is written through to storage right away, except location samples, which are marked
 * dirty and flushed after a one-second debounce. Most commands flush pending dirty sessions before
 * they do anything else. The root envelope's phase gates editing: FINALIZED and READY_TO_SUBMIT
 * are read-only until a new working version is derived. The freeze, export and verify steps move
 * the root through those phases.
 */
package cn.elrozo.coach.ui.main

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.road.Km3AnnotationAnchor
import cn.elrozo.coach.data.road.Km3AnnotationRole
import cn.elrozo.coach.data.road.Km3CollectionEnvelope
import cn.elrozo.coach.data.road.Km3CollectionJson
import cn.elrozo.coach.data.road.Km3CollectionPhase
import cn.elrozo.coach.data.road.Km3CollectionStorage
import cn.elrozo.coach.data.road.Km3CollectionValidator
import cn.elrozo.coach.data.road.Km3Collector
import cn.elrozo.coach.data.road.Km3JsonCanonicalizer
import cn.elrozo.coach.data.road.Km3MutationResult
import cn.elrozo.coach.data.road.Km3ProjectKind
import cn.elrozo.coach.data.road.Km3ProjectTemplateSnapshot
import cn.elrozo.coach.data.road.Km3RoadConfig
import cn.elrozo.coach.data.road.Km3RouteUse
import cn.elrozo.coach.data.road.Km3SourceMode
import cn.elrozo.coach.data.road.Km3TrackRef
import cn.elrozo.coach.data.road.Km3TrackUsage
import cn.elrozo.coach.data.road.buildKm3Snapshot
import cn.elrozo.coach.data.road.createKm3RightLaneTransition
import cn.elrozo.coach.data.road.forRestoredSession
import cn.elrozo.coach.data.road.newKm3CollectionEnvelope
import cn.elrozo.coach.data.road.newKm3SupplementEnvelope
import cn.elrozo.coach.data.road.requireValidLocalEnvelope
import cn.elrozo.coach.data.road.toSummary
import cn.elrozo.coach.location.LocationSelectionSnapshot
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * Every envelope change goes through a collector and is then persisted and republished. Commands
 * whose persist step fails restore the collector to its previous envelope, so memory and storage
 * stay aligned.
 */
@Suppress("TooManyFunctions")
class Km3CollectionViewModel(
    private val storage: Km3CollectionStorage,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val nowMs: () -> Long = {
        java.lang.System.currentTimeMillis()
    },
) : ViewModel() {
    // Single UI state. Some calls update it directly from the caller's thread
    // (consumeCreatedCollection, cancelExport, the marker flag); all other updates come from
    // queued commands.
    private val mutableState = MutableStateFlow(Km3CollectionUiState())
    val state: StateFlow<Km3CollectionUiState> = mutableState.asStateFlow()

    // Unbounded, so enqueue never suspends or drops a command while the channel is open; order of
    // sending is order of execution.
    private val commands = Channel<() -> Unit>(Channel.UNLIMITED)
    // Insertion-ordered map of every loaded session in the open group, root included. It is
    // cleared whenever another group is created or opened, or the open group is deleted.
    private val collectors = linkedMapOf<String, Km3Collector>()
    // Ids of sessions whose in-memory envelope is newer than storage. They are added only by
    // location samples and removed once a save succeeds.
    private val dirtySessionIds = linkedSetOf<String>()
    // Identifies the root collector of the open group; null means nothing is open, and
    // rootCollector() then throws.
    private var rootCollectionId: String? = null
    // Session that start, pause, road-config and marker commands act on when no id is given; it
    // may be the root or a supplement.
    private var activeSessionId: String? = null
    // Pending debounced flush, or null. At most one is active at a time.
    private var flushJob: Job? = null

    init {
        // Commands run one after another on the dispatcher.
        viewModelScope.launch(dispatcher) {
            // Runs each closure to completion before taking the next, which is why the plain
            // collections above need no locking when they are touched from commands.
            for (command in commands) command()
        }
        // First command: scans storage and clears the loading flag so the list screen can render.
        enqueue { publish(loading = false) }
    }

    // Starts a brand-new root collection and makes it both root and active. Pending dirty sessions
    // of the previous group are flushed first, because collectors.clear() would otherwise drop
    // them unsaved.
    fun create(
        name: String,
        fieldId: Long,
        sourceMode: Km3SourceMode,
        laneCount: Int,
        laneWidthMeters: Double,
        laneIndex: Int,
    ) = enqueue {
        runCatching {
            flushDirtyInternal()
            val envelope = newKm3CollectionEnvelope(
                name = name,
                nowMs = nowMs(),
                fieldId = fieldId,
                sourceMode = sourceMode,
                laneCount = laneCount,
                laneWidthMeters = laneWidthMeters,
                laneIndex = laneIndex,
            )
            // Saved before the in-memory map is replaced, so a failed save leaves the previously
            // open group untouched and only reports the error.
            storage.save(envelope)
            collectors.clear()
            collectors[envelope.collectionId] = Km3Collector(envelope)
            rootCollectionId = envelope.collectionId
            activeSessionId = envelope.collectionId
            mutableState.update {
                it.copy(
                    message = "科三 v3 本地采集任务已创建",
                    createdCollectionId = envelope.collectionId,
                    saveState = Km3SaveState.SAVED,
                )
            }
            publish()
        }.onFailure(::reportError)
    }

    // Called by the UI after it has reacted to createdCollectionId, so the one-shot value does not
    // fire again.
    fun consumeCreatedCollection() {
        mutableState.update { it.copy(createdCollectionId = null) }
    }

    // Deletes a whole group from storage. In-memory state is reset only when the deleted group is
    // the one currently open; deleting another group just refreshes the list.
    fun deleteCollection(rootId: String) = enqueue {
        runCatching {
            flushDirtyInternal()
            storage.deleteGroup(rootId)
            if (rootCollectionId == rootId) {
                // The pending flush belongs to the group being dropped; cancelling it avoids a
                // later flush of collectors that no longer exist.
                flushJob?.cancel()
                flushJob = null
                collectors.clear()
                dirtySessionIds.clear()
                rootCollectionId = null
                activeSessionId = null
            }
            mutableState.update {
                it.copy(
                    createdCollectionId = it.createdCollectionId.takeIf { id -> id != rootId },
                    message = "线路已删除",
                )
            }
            publish(loading = false, message = "线路已删除")
        }.onFailure(::reportError)
    }

    // Opens any session by id, then loads its entire group through the session's root id, so
    // opening a supplement also restores the root and its sibling sessions. The requested session
    // becomes active.
    fun open(collectionId: String) = enqueue {
        runCatching {
            flushDirtyInternal()
            val opened = requireNotNull(storage.load(collectionId)) { "科三 v3 草稿不存在" }
            val loadedGroup = storage.loadGroup(opened.rootCollectionId)
            // Fails before any state changes if the group's root envelope is missing, leaving the
            // previously open group intact.
            requireNotNull(loadedGroup.find { it.collectionId == opened.rootCollectionId }) {
                "根采集草稿不存在"
            }
            collectors.clear()
            loadedGroup.forEach { source ->
                val restored = source.forRestoredSession(nowMs())
                // Writes back only envelopes that forRestoredSession actually changed, so opening
                // an unchanged group causes no writes.
                if (restored != source) storage.save(restored)
                collectors[restored.collectionId] = Km3Collector(restored)
            }
            rootCollectionId = opened.rootCollectionId
            activeSessionId = opened.collectionId
            val root = requireNotNull(rootCollector().envelope)
            // Descriptor verification issues do not stop the open; they are shown as the message
            // and freezeIssues, and the save state becomes FAILED.
            val issues = storage.verifySnapshotDescriptors(root).issues.map { it.toString() }
            mutableState.update {
                it.copy(
                    message = if (issues.isEmpty()) "科三 v3 草稿已恢复" else issues.joinToString("；"),
                    saveState = if (issues.isEmpty()) Km3SaveState.SAVED else Km3SaveState.FAILED,
                    freezeIssues = issues,
                )
            }
            publish(loading = false)
        }.onFailure(::reportError)
    }

    // Switches which loaded session later active-session commands target; ids outside the open
    // group are rejected.
    fun selectSession(collectionId: String) = enqueue {
        runCatching {
            flushDirtyInternal()
            require(collectors.containsKey(collectionId)) { "采集会话不存在" }
            activeSessionId = collectionId
            publish(message = "已切换采集会话")
        }.onFailure(::reportError)
    }

    // Adds a supplement session under a parent session of the open group. A frozen root (FINALIZED
    // or READY_TO_SUBMIT) is first turned into an editable working version, and the root must end
    // up ENDED_EDITABLE. Any failure restores the root collector in memory and, if the derived
    // root was already saved, writes the previous root back.
    fun createSupplement(
        parentCollectionId: String,
        sourceMode: Km3SourceMode,
        laneCount: Int,
        laneWidthMeters: Double,
        laneIndex: Int,
    ) = enqueue {
        runCatching {
            flushDirtyInternal()
            val root = rootCollector()
            val previousRoot = root.envelope
            val rootAlreadyEnded = previousRoot.phase == Km3CollectionPhase.FINALIZED || previousRoot.phase == Km3CollectionPhase.READY_TO_SUBMIT
            var rootChanged = false
            try {
                // deriveEditable mutates the root collector in place; that is why previousRoot is
                // captured above and used for rollback.
                if (rootAlreadyEnded) root.deriveEditable(nowMs())
                require(root.envelope.phase == Km3CollectionPhase.ENDED_EDITABLE) { "根采集必须已经结束" }
                val previousSession = collectorOf(parentCollectionId)?.envelope ?: throw IllegalArgumentException("父采集不存在")
                val supplement = newKm3SupplementEnvelope(
                    root = root.envelope,
                    parent = previousSession,
                    sourceMode = sourceMode,
                    roadConfig = Km3RoadConfig(laneCount, laneWidthMeters, laneIndex),
                    nowMs = nowMs(),
                )
                // The root is saved only when deriving changed it; an already-editable root causes
                // just one write, for the supplement.
                if (root.envelope != previousRoot) {
                    storage.save(root.envelope)
                    rootChanged = true
                }
                storage.save(supplement)
                collectors[supplement.collectionId] = Km3Collector(supplement)
                activeSessionId = supplement.collectionId
                mutableState.update { it.copy(saveState = Km3SaveState.SAVED) }
                publish(message = "补充采集已创建；轨迹不会自动与原会话首尾相连")
            } catch (error: Throwable) {
                root.restore(previousRoot)
                // A rollback save is needed only when the new root reached storage. If that save
                // also fails, both errors are reported together in one exception.
                val rollbackError = if (rootChanged) runCatching { storage.save(previousRoot) }.exceptionOrNull() else null
                mutableState.update { it.copy(saveState = Km3SaveState.FAILED) }
                if (rollbackError != null) {
                    throw IllegalStateException("补充采集创建失败，且根草稿回滚失败：${rollbackError.message ?: "未知错误"}", error)
                }
                throw error
            }
        }.onFailure(::reportError)
    }

    fun start() = mutateActive { it.start(nowMs()) }

    // The default message is replaced when pausing because the app went to the background.
    fun pause(message: String = "采集已暂停") = mutateActive { it.pause(nowMs(), message) }

    // Reads the last published phase, not the collector, so it needs no queue. A running session
    // is paused, which persists it immediately; otherwise any dirty location samples are flushed.
    fun onBackground() {
        if (mutableState.value.active?.phase == Km3CollectionPhase.RUNNING) {
            pause("进入后台，已暂停并立即保存")
        } else {
            flush()
        }
    }

    fun flush() = enqueue {
        runCatching { flushDirtyInternal() }.onFailure(::reportError)
    }

    fun updateRoadConfig(laneCount: Int, laneWidthMeters: Double, laneIndex: Int) = mutateActive {
        it.updateRoadConfig(laneCount, laneWidthMeters, laneIndex, nowMs())
    }

    fun updateLaneCount(laneCount: Int) = mutateActive { it.updateLaneCount(laneCount, nowMs()) }

    fun correctCurrentLane(laneIndex: Int) = mutateActive { it.correctCurrentLane(laneIndex, nowMs()) }

    fun setReactionDelay(delayMs: Long) = mutateActive { it.setReactionDelay(delayMs, nowMs()) }

    // Feeds a location sample to the active session while it is RUNNING; samples arriving in any
    // other phase, or with nothing open, are ignored. Unlike other mutations this does not save:
    // the session is marked dirty, the UI is republished from memory without a storage scan, and a
    // debounced flush is scheduled.
    fun onSelection(selection: LocationSelectionSnapshot) = enqueue {
        val collector = activeCollectorOrNull() ?: return@enqueue
        if (collector.envelope.phase != Km3CollectionPhase.RUNNING) return@enqueue
        runCatching {
            val before = collector.envelope
            val result = collector.onSelection(selection, nowMs())
            // Envelope equality decides whether anything changed, so samples the collector ignores
            // do not mark the session dirty or reset the message.
            if (result.envelope != before) {
                dirtySessionIds += result.envelope.collectionId
                mutableState.update {
                    it.copy(
                        saveState = Km3SaveState.SAVING,
                        message = if (result.message.isBlank()) it.message else result.message,
                    )
                }
                publishFromMemory()
                scheduleFlush()
            }
        }.onFailure(::reportError)
    }

    fun markFieldPoint(
        selection: LocationSelectionSnapshot,
        pressElapsedRealtimeNanos: Long,
        pressTimeMs: Long,
    ) {
        // Drops repeated presses while a marker command is still queued or running. The flag is
        // set here on the caller's thread and cleared by the after callback, or by reportError.
        if (mutableState.value.markerCommandRunning) return
        mutableState.update { it.copy(markerCommandRunning = true) }
        mutateActive(
            after = {
                mutableState.update { it.copy(markerCommandRunning = false) }
            },
        ) {
            it.markFieldPoint(selection, pressElapsedRealtimeNanos, pressTimeMs, nowMs())
        }
    }

    fun addEditorMarker(collectionId: String, trackRef: Km3TrackRef) = mutateSession(collectionId) { it.addEditorMarker(trackRef, nowMs()) }

    fun bindMarker(collectionId: String, markerId: String, trackRef: Km3TrackRef) = mutateSession(collectionId) { it.bindMarker(markerId, trackRef, nowMs()) }

    // Deletes a marker from any session. For a supplement session, references to the marker are
    // also cleared in the root, and both envelopes must be saved. The root is saved first, so a
    // failed target save needs only the root rolled back.
    fun deleteMarker(collectionId: String, markerId: String) = enqueue {
        runCatching {
            flushDirtyInternal()
            val target = collectors[collectionId] ?: throw IllegalArgumentException("采集会话不存在")
            val rootCollector = rootCollector()
            requireMutableWorkingVersion()
            // Markers of the root session are deleted by the root collector itself, which needs
            // only one save, so the two-envelope path below is skipped.
            if (target === rootCollector) {
                persistMutation(target, target.deleteMarker(markerId, nowMs()))
                publish(message = "点位及其项目引用已删除")
                return@runCatching
            }
            val previousRoot = rootCollector.envelope
            val previousTarget = target.envelope
            var rootSaved = false
            try {
                val rootResult = rootCollector.clearMarkerReferences(markerId, nowMs())
                val targetResult = target.deleteMarker(markerId, nowMs())
                storage.save(rootResult.envelope)
                rootSaved = true
                storage.save(targetResult.envelope)
                // Both ids leave the dirty set because their current envelopes were just written;
                // a later flush would otherwise rewrite them.
                dirtySessionIds -= rootCollector.envelope.collectionId
                dirtySessionIds -= target.envelope.collectionId
                mutableState.update { it.copy(saveState = Km3SaveState.SAVED, freezeIssues = emptyList()) }
            } catch (error: Throwable) {
                rootCollector.restore(previousRoot)
                target.restore(previousTarget)
                val rollbackError = if (rootSaved) runCatching { storage.save(previousRoot) }.exceptionOrNull() else null
                mutableState.update { it.copy(saveState = Km3SaveState.FAILED) }
                if (rollbackError != null) {
                    throw IllegalStateException("点位删除失败，且根草稿回滚失败：${rollbackError.message ?: "未知错误"}", error)
                }
                throw error
            }
            publish(message = "点位及其项目引用已删除")
        }.onFailure(::reportError)
    }

    fun endRoute() = mutateActive { it.endRoute(nowMs()) }

    fun addProject(
        kind: Km3ProjectKind,
        template: Km3ProjectTemplateSnapshot,
    ) = mutateRoot { it.addProject(kind, template, nowMs()) }

    fun removeProject(projectId: String) = mutateRoot { it.removeProject(projectId, nowMs()) }

    fun setProjectAnchor(
        projectId: String,
        role: Km3AnnotationRole,
        anchor: Km3AnnotationAnchor?,
    ) = mutateRoot {
        // The anchor is validated before the project is touched; a null anchor clears the role and
        // needs no check.
        anchor?.let(::requireValidAnchor)
        it.setProjectAnchor(projectId, role, anchor, nowMs())
    }

    fun toggleProjectCandidate(projectId: String, candidateId: String) = mutateRoot { it.toggleProjectCandidate(projectId, candidateId, nowMs()) }

    fun addCrosswalk() = mutateRoot { it.addCrosswalk(nowMs()) }

    fun setCrosswalkAnchor(
        crosswalkId: String,
        start: Boolean,
        anchor: Km3AnnotationAnchor?,
    ) = mutateRoot {
        anchor?.let(::requireValidAnchor)
        it.setCrosswalkAnchor(crosswalkId, start, anchor, nowMs())
    }

    fun removeCrosswalk(crosswalkId: String) = mutateRoot { it.removeCrosswalk(crosswalkId, nowMs()) }

    // Adds a lane transition between two markers of one session, stored in the root's annotations.
    // It is rejected when its inclusive sequence range overlaps an existing transition of the same
    // session. Example: new markers at sequences 10 and 20 against an existing 20..30 give 10 <=
    // 30 and 20 <= 20, so they overlap.
    fun addRightLaneTransition(
        collectionId: String,
        startMarkerId: String,
        endMarkerId: String,
    ) = mutateRoot { collector ->
        val source = requireNotNull(collectors[collectionId]) { "采集会话不存在" }.envelope
        val transition = createKm3RightLaneTransition(source, startMarkerId, endMarkerId)
        val markers = source.markers.associateBy { it.markerId }
        // createKm3RightLaneTransition runs first, and these lookups then require both markers to
        // exist in this session and be bound to a track point.
        val startSequence = requireNotNull(markers[startMarkerId]?.trackRef).sequence
        val endSequence = requireNotNull(markers[endMarkerId]?.trackRef).sequence
        val overlapping = requireNotNull(collector.envelope.annotations).laneTransitions.orEmpty()
            .asSequence()
            .filter { it.collectionId == collectionId }
            .any { existing ->
                val existingStart = markers[existing.startMarkerId]?.trackRef?.sequence ?: return@any false
                // Existing transitions whose markers are not found in this session, or are
                // unbound, are not counted as overlapping.
                val existingEnd = markers[existing.endMarkerId]?.trackRef?.sequence ?: return@any false
                startSequence <= existingEnd && existingStart <= endSequence
            }
        require(!overlapping) { "车道渐变区间不能重叠" }
        collector.addLaneTransition(transition, nowMs())
    }

    fun removeLaneTransition(transitionId: String) = mutateRoot { it.removeLaneTransition(transitionId, nowMs()) }

    fun correctRoadSection(collectionId: String, sectionId: String, laneCount: Int, laneWidthMeters: Double) =
        mutateSession(collectionId) {
            it.correctRoadSection(sectionId, laneCount, laneWidthMeters, nowMs())
        }

    fun correctLaneObservation(
        collectionId: String,
        observationId: String,
        laneIndex: Int,
        startRef: Km3TrackRef,
        endRef: Km3TrackRef,
    ) = mutateSession(collectionId) { it.correctLaneObservation(observationId, laneIndex, startRef, endRef, nowMs()) }

    fun moveRoadSectionStart(collectionId: String, sectionId: String, trackRef: Km3TrackRef) = mutateSession(collectionId) {
        it.moveRoadSectionStart(sectionId, trackRef, nowMs())
    }

    fun resolveCandidate(collectionId: String, candidateId: String, confirmed: Boolean) = mutateSession(collectionId) {
        it.resolveCandidate(candidateId, confirmed, nowMs())
    }

    // Rebuilds the route composition from scratch: one use per session and segment, covering that
    // segment's lowest to highest sequence. Sessions go root first, then by creation time, and
    // segments in ascending order. Example: segment 0 with sequences 5, 2 and 9 yields the range
    // 2..9. Any manual edits are replaced, and confirmation is cleared.
    fun populateRouteUses() = mutateRoot { collector ->
        val envelopes = collectors.values.map { it.envelope }
            .sortedWith(compareBy<Km3CollectionEnvelope> { it.collectionId != rootCollectionId }.thenBy { it.createdAtMs })
        val derived = buildList {
            envelopes.forEach { envelope ->
                envelope.trackPoints.groupBy { it.segment }.toSortedMap().forEach { (segment, points) ->
                    val ordered = points.sortedBy { it.sequence }
                    if (ordered.isNotEmpty()) {
                        add(
                            Km3RouteUse(
                                collectionId = envelope.collectionId,
                                segment = segment,
                                startRef = Km3TrackRef(envelope.collectionId, ordered.first().sequence),
                                endRef = Km3TrackRef(envelope.collectionId, ordered.last().sequence),
                            ),
                        )
                    }
                }
            }
        }
        collector.setAnnotations(
            requireNotNull(
                collector.envelope.annotations,
            ).copy(routeUses = derived, compositionConfirmed = false),
            nowMs(),
            "已载入全部会话分段，请核对顺序和采用区间",
        )
    }

    // Moves one route use by delta places. Example: [A, B, C] with index 0 and delta 1 removes A,
    // leaving [B, C], then inserts it at 1, giving [B, A, C]. Both positions are checked against
    // the original size, so the insert index is at most the shortened list's size and is always
    // valid.
    fun moveRouteUse(index: Int, delta: Int) = mutateRoot { collector ->
        val source = requireNotNull(collector.envelope.annotations)
        val target = index + delta
        require(index in source.routeUses.indices && target in source.routeUses.indices) { "组合顺序无法移动" }
        val moved = source.routeUses.toMutableList().apply { add(target, removeAt(index)) }
        collector.setAnnotations(
            source.copy(routeUses = moved, compositionConfirmed = false),
            nowMs(),
            "会话/segment 顺序已调整，请重新确认",
        )
    }

    // Removing, moving or editing a use always clears compositionConfirmed, so the composition has
    // to be confirmed again.
    fun removeRouteUse(index: Int) = mutateRoot { collector ->
        val source = requireNotNull(collector.envelope.annotations)
        require(index in source.routeUses.indices) { "采用区间不存在" }
        collector.setAnnotations(
            source.copy(
                routeUses = source.routeUses.filterIndexed { currentIndex, _ -> currentIndex != index },
                compositionConfirmed = false,
            ),
            nowMs(),
            "采用区间已移除，请重新确认",
        )
    }

    // The new range must lie in one session and one segment with start not after end, checked by
    // requireValidTrackRange.
    fun updateRouteUse(index: Int, startRef: Km3TrackRef, endRef: Km3TrackRef) = mutateRoot { collector ->
        val source = requireNotNull(collector.envelope.annotations)
        require(index in source.routeUses.indices) { "采用区间不存在" }
        requireValidTrackRange(startRef, endRef)
        val updated = source.routeUses.mapIndexed { currentIndex, use ->
            if (currentIndex == index) use.copy(startRef = startRef, endRef = endRef) else use
        }
        collector.setAnnotations(
            source.copy(routeUses = updated, compositionConfirmed = false),
            nowMs(),
            "采用范围已更新，请重新确认",
        )
    }

    // Confirmation needs at least one route use; an empty composition cannot be confirmed.
    fun confirmComposition() = mutateRoot { collector ->
        val source = requireNotNull(collector.envelope.annotations)
        require(source.routeUses.isNotEmpty()) { "请先载入并调整采用区间" }
        collector.setAnnotations(source.copy(compositionConfirmed = true), nowMs(), "线路组合已确认")
    }

    // The only root mutation allowed while the root is frozen, since it is the way back to an
    // editable version.
    fun deriveEditable() = mutateRoot(allowFrozen = true) { it.deriveEditable(nowMs()) }

    // Freezes the working group into a new snapshot version. The whole group is validated first;
    // if it is invalid, the issues are shown and nothing is written, without an error. Otherwise
    // the snapshot file is written, and then the root is committed as FINALIZED with the new
    // descriptor appended.
    fun finalizeSnapshot() = enqueue {
        runCatching {
            flushDirtyInternal()
            val root = rootCollector()
            val sessions = collectors.values.map { it.envelope }
            val validation = Km3CollectionValidator.validateWorkingGroup(root.envelope, sessions)
            if (!validation.isValid) {
                val issues = validation.issues.map { it.toString() }
                mutableState.update { it.copy(message = issues.joinToString("；"), freezeIssues = issues) }
                publishFromMemory()
                return@runCatching
            }
            // Next version is one above the highest existing descriptor: with versions 1 and 3 it
            // is 4, and with none it is 1.
            val snapshotVersion = (root.envelope.snapshotDescriptors.maxOfOrNull { it.snapshotVersion } ?: 0) + 1
            val snapshot = buildKm3Snapshot(root.envelope, sessions, snapshotVersion)
            // On a write failure the root is left unchanged. The error is rethrown so the
            // command's runCatching reports it.
            val descriptor = runCatching { storage.writeSnapshot(snapshot, nowMs()) }
                .getOrElse { error ->
                    mutableState.update {
                        it.copy(saveState = Km3SaveState.FAILED, message = "冻结快照写入失败：${error.message ?: "未知错误"}")
                    }
                    throw error
                }
            val previousEnvelope = root.envelope
            val updatedEnvelope = root.envelope.copy(
                phase = Km3CollectionPhase.FINALIZED,
                updatedAtMs = maxOf(previousEnvelope.updatedAtMs, nowMs()),
                snapshotDescriptors = previousEnvelope.snapshotDescriptors + descriptor,
                latestFinalizedVersion = snapshotVersion,
                lastExportError = null,
            )
            runCatching {
                updatedEnvelope.requireValidLocalEnvelope()
                storage.save(updatedEnvelope)
                // The in-memory root changes only after the save succeeds. If the commit fails,
                // the snapshot file stays written while the root keeps its previous envelope and
                // phase.
                root.restore(updatedEnvelope)
            }.getOrElse { error ->
                root.restore(previousEnvelope)
                mutableState.update {
                    it.copy(saveState = Km3SaveState.FAILED, message = "冻结快照已写入，但根草稿提交失败：${error.message ?: "未知错误"}")
                }
                throw error
            }
            publish(message = "v$snapshotVersion 快照已冻结并完成 SHA-256 回读复验；请导出")
        }.onFailure(::reportError)
    }

    // Prepares the latest frozen snapshot for the system save dialog. Exporting needs the root to
    // be FINALIZED, and exactly one descriptor must carry latestFinalizedVersion, because single
    // throws on none or several.
    fun prepareExport() = enqueue {
        runCatching {
            flushDirtyInternal()
            val root = rootCollector().envelope
            require(root.phase == Km3CollectionPhase.FINALIZED) { "只有最新 FINALIZED 快照可以导出" }
            val version = requireNotNull(root.latestFinalizedVersion)
            val descriptor = root.snapshotDescriptors.single { it.snapshotVersion == version }
            val json = try {
                storage.readSnapshot(root.rootCollectionId, descriptor) ?: error("冻结快照文件不存在")
            } catch (error: Throwable) {
                // A missing or unreadable snapshot is recorded on the root as an export failure,
                // and nothing is thrown.
                persistExportFailure(error.message ?: "冻结快照读取或校验失败")
                return@runCatching
            }
            // The random token identifies this request; the JSON and descriptor are kept so
            // verifyExportedJson can compare the written text against them.
            val request = Km3ExportRequest(
                token = UUID.randomUUID().toString(),
                suggestedFileName = "km3-collection-${root.rootCollectionId}-v$version.json",
                json = json,
                descriptor = descriptor,
            )
            mutableState.update {
                it.copy(message = "请选择 JSON 保存位置", exportRequest = request)
            }
        }.onFailure(::reportError)
    }

    // Checks what was written by the export. The text must equal the frozen text exactly, its hash
    // must equal the descriptor's, and it must parse and validate. The frozen version must also
    // not have changed since the request. Only then does the root become READY_TO_SUBMIT.
    fun verifyExportedJson(json: String) = enqueue {
        runCatching {
            val request = mutableState.value.exportRequest
            require(request != null) { "导出请求已失效" }
            val root = rootCollector()
            val previous = root.envelope
            runCatching {
                require(json == request.json) { "导出的 JSON 与冻结规范化正文不一致" }
                require(Km3JsonCanonicalizer.sha256(json) == request.descriptor.snapshotSha256) { "导出文件 SHA-256 不匹配" }
                val parsed = Km3CollectionJson.snapshotFromJson(json)
                Km3CollectionValidator.validate(parsed).requireValid()
                require(previous.latestFinalizedVersion == request.descriptor.snapshotVersion) { "导出期间最新冻结版本已变化" }
                val updated = previous.copy(
                    phase = Km3CollectionPhase.READY_TO_SUBMIT,
                    updatedAtMs = maxOf(previous.updatedAtMs, nowMs()),
                    latestReadyVersion = request.descriptor.snapshotVersion,
                    lastExportError = null,
                )
                updated.requireValidLocalEnvelope()
                storage.save(updated)
                root.restore(updated)
            }.getOrElse { error ->
                root.restore(previous)
                persistExportFailure(error.message ?: "导出复验失败")
                return@runCatching
            }

            mutableState.update { it.copy(exportRequest = null) }
            publish(message = "JSON 已原样导出并复验；状态已记录为 READY_TO_SUBMIT")
        }.onFailure(::reportError)
    }

    // Not queued: it only drops the pending request and leaves the root envelope as it is.
    fun cancelExport() {
        mutableState.update { current ->
            current.copy(exportRequest = null, message = "已取消导出；冻结状态保持不变")
        }
    }

    fun reportExportFailure(message: String) = enqueue {
        runCatching { persistExportFailure(message) }.onFailure(::reportError)
    }

    // Last-chance save of dirty sessions, run directly rather than through the queue. Each failure
    // is swallowed so the remaining sessions are still attempted.
    override fun onCleared() {
        flushJob?.cancel()
        dirtySessionIds.toList().forEach { id ->
            runCatching { collectors[id]?.let { storage.save(it.envelope) } }
        }
        super.onCleared()
    }

    // A null collection id makes mutateSession target the active session.
    private fun mutateActive(
        after: () -> Unit = {},
        action: (Km3Collector) -> Km3MutationResult,
    ) = mutateSession(null, after, action)

    // Runs an action on the root collector, then persists and publishes its result. Frozen roots
    // are rejected unless allowFrozen is set, which only deriveEditable uses.
    private fun mutateRoot(
        allowFrozen: Boolean = false,
        action: (Km3Collector) -> Km3MutationResult,
    ) = enqueue {
        runCatching {
            flushDirtyInternal()
            val root = rootCollector()
            if (!allowFrozen && (root.envelope.phase == Km3CollectionPhase.FINALIZED || root.envelope.phase == Km3CollectionPhase.READY_TO_SUBMIT)) throw IllegalArgumentException("冻结快照只读，请先派生新工作版本")
            val result = action(root)
            persistMutation(root, result)
            publish(message = result.message)
        }.onFailure(::reportError)
    }

    // Shared path for session edits: flush, resolve the target, refuse while the root is frozen,
    // apply, persist, publish. An unknown explicit id fails; a null id falls back to the active
    // session.
    private fun mutateSession(
        collectionId: String?,
        after: () -> Unit = {},
        action: (Km3Collector) -> Km3MutationResult,
    ) = enqueue {
        try {
            runCatching {
                flushDirtyInternal()
                val collector = collectionId?.let { collectors[it] ?: throw IllegalArgumentException("采集会话不存在") }
                    ?: activeCollector()
                requireMutableWorkingVersion()
                val result = action(collector)
                persistMutation(collector, result)
                publish(message = result.message)
            }.onFailure(::reportError)
        } finally {
            // Runs after success or failure alike, so callers such as markFieldPoint can always
            // release their guard.
            after()
        }
    }

    // Saves an action's result. The rollback target is preferably the envelope from the last
    // published group, which predates the action, and otherwise the collector's current envelope.
    // A failed save restores that envelope and rethrows, so the caller publishes nothing new.
    private fun persistMutation(collector: Km3Collector, result: Km3MutationResult) {
        val before = state.value.group.firstOrNull { it.collectionId == result.envelope.collectionId }
            ?: collectorOf(result.envelope.collectionId)?.envelope
        runCatching { storage.save(result.envelope) }
            .onSuccess {
                dirtySessionIds -= result.envelope.collectionId
                mutableState.update { it.copy(saveState = Km3SaveState.SAVED, freezeIssues = emptyList()) }
            }
            .onFailure { error ->
                before?.let { collector.restore(it) }
                mutableState.update { it.copy(saveState = Km3SaveState.FAILED, message = "保存失败：${error.message ?: "未知错误"}") }
                throw error
            }
    }

    // Debounce without extension: the first change starts a one-second timer, and later changes
    // inside that second reuse it. When the timer fires it enqueues the flush, so the save still
    // runs on the command queue.
    private fun scheduleFlush() {
        if (flushJob?.isActive == true) return
        flushJob = viewModelScope.launch(dispatcher) {
            delay(1_000)
            enqueue { runCatching { flushDirtyInternal() }.onFailure(::reportError) }
        }
    }

    // Saves every dirty session in insertion order. The first failure stops the loop, leaves that
    // session and any later ones dirty, and rethrows, so the calling command does not go on with
    // unsaved data. With nothing dirty it returns at once without publishing.
    private fun flushDirtyInternal() {
        flushJob?.cancel()
        flushJob = null
        if (dirtySessionIds.isEmpty()) return
        mutableState.update { it.copy(saveState = Km3SaveState.SAVING) }
        // Iterates a copy because successful saves remove ids from the set inside the loop.
        dirtySessionIds.toList().forEach { id ->
            val collector = requireNotNull(collectors[id])
            runCatching { storage.save(collector.envelope) }
                .onSuccess { dirtySessionIds -= id }
                .onFailure { error ->
                    mutableState.update {
                        it.copy(saveState = Km3SaveState.FAILED, message = "保存失败：${error.message ?: "未知错误"}")
                    }
                    publishFromMemory()
                    throw error
                }
        }
        mutableState.update { it.copy(saveState = Km3SaveState.SAVED) }
        publish()
    }

    // An anchor must reference exactly one of a marker or a track point. A marker may come from
    // any loaded session but must already be bound to a track point. A track point must belong to
    // a loaded session and be usable for projects (TRACK_AND_PROJECT).
    private fun requireValidAnchor(anchor: Km3AnnotationAnchor) {
        require((anchor.markerId == null) != (anchor.trackRef == null)) { "锚点必须且只能引用 marker 或 TrackRef" }
        anchor.markerId?.let { markerId ->
            val marker = collectors.values
                .asSequence()
                .flatMap { it.envelope.markers.asSequence() }
                .find { it.markerId == markerId }
                ?: error("通用点位不存在")
            require(marker.trackRef != null) { "通用点位尚未绑定" }
            return
        }

        val ref = requireNotNull(anchor.trackRef)
        val collector = collectors[ref.collectionId] ?: throw IllegalArgumentException("轨迹会话不存在")
        val point = collector.envelope.trackPoints.firstOrNull { it.sequence == ref.sequence } ?: error("轨迹点不存在")
        require(point.usage == Km3TrackUsage.TRACK_AND_PROJECT) { "只能引用合格主轨迹点" }
    }

    private fun requireMutableWorkingVersion() {
        require(rootCollector().envelope.phase != Km3CollectionPhase.FINALIZED && rootCollector().envelope.phase != Km3CollectionPhase.READY_TO_SUBMIT) {
            "冻结快照只读，请先派生新工作版本"
        }
    }

    // Example: start sequence 12 and end sequence 8 in the same segment is rejected, and so is a
    // range whose ends lie in different segments.
    private fun requireValidTrackRange(startRef: Km3TrackRef, endRef: Km3TrackRef) {
        require(startRef.collectionId == endRef.collectionId) { "采用区间不能跨会话" }
        val envelope = requireNotNull(collectors[startRef.collectionId]) { "采集会话不存在" }.envelope
        val start = envelope.trackPoints.find { it.sequence == startRef.sequence } ?: error("起点不存在")
        val end = envelope.trackPoints.find { it.sequence == endRef.sequence } ?: error("终点不存在")
        require(start.segment == end.segment && start.sequence <= end.sequence) { "采用区间必须位于同一 segment 且顺序正确" }
    }

    // Records an export failure on the root and sets its phase to FINALIZED, so a READY_TO_SUBMIT
    // root goes back to FINALIZED. A blank message is replaced by a default. The pending export
    // request is cleared whether or not the save succeeds.
    private fun persistExportFailure(message: String) {
        val root = rootCollector()
        val previous = root.envelope
        val updated = previous.copy(
            phase = Km3CollectionPhase.FINALIZED,
            updatedAtMs = maxOf(previous.updatedAtMs, nowMs()),
            lastExportError = message.ifBlank { "未知错误" },
        )
        runCatching {
            updated.requireValidLocalEnvelope()
            storage.save(updated)
            root.restore(updated)
        }.getOrElse { error ->
            root.restore(previous)
            mutableState.update {
                it.copy(
                    saveState = Km3SaveState.FAILED,
                    message = "JSON 导出失败，且失败状态保存失败：${error.message ?: "未知错误"}",
                    exportRequest = null,
                )
            }
            throw error
        }
        mutableState.update { it.copy(saveState = Km3SaveState.FAILED, exportRequest = null) }
        publish(message = "JSON 导出失败：${updated.lastExportError}；仍保持 FINALIZED")
    }

    // Throws when no group is open, which callers turn into a reported message through
    // runCatching.
    private fun rootCollector(): Km3Collector = collectorOf(rootCollectionId) ?: throw IllegalArgumentException("未打开科三根采集")

    private fun activeCollector(): Km3Collector = activeCollectorOrNull() ?: throw IllegalArgumentException("未打开科三采集会话")

    private fun activeCollectorOrNull(): Km3Collector? = collectorOf(activeSessionId)

    private fun collectorOf(id: String?): Km3Collector? = id?.let(collectors::get)

    // trySend on an unbounded channel fails only once the channel is closed, and getOrThrow then
    // rethrows on the caller.
    private fun enqueue(block: () -> Unit) {
        commands.trySend(block).getOrThrow()
    }

    // Full refresh: scans storage for the draft list and corrupt files, then overlays the
    // in-memory root summary so edits not yet saved still appear. The list is sorted newest first.
    // A null message keeps the current one.
    private fun publish(loading: Boolean = mutableState.value.loading, message: String? = null) {
        val scan = storage.scan()
        val root = collectorOf(rootCollectionId)
        val group = currentGroup()
        val rootSummary = root?.envelope?.toSummary(group)
        val summaries = if (rootSummary == null) {
            scan.summaries
        } else {
            (scan.summaries.filter { it.localKey != rootSummary.localKey } + rootSummary)
                .sortedByDescending { it.updatedAtMs }
        }
        mutableState.update { current ->
            current.copy(
                loading = loading,
                summaries = summaries,
                root = root?.envelope,
                active = collectorOf(activeSessionId)?.envelope,
                group = group,
                message = message ?: current.message,
                corruptDraftFiles = scan.corruptFiles,
            )
        }
    }

    // Cheap refresh that does not touch storage, used on hot paths and error paths. It updates
    // only the root summary within the summaries already shown.
    private fun publishFromMemory() {
        val group = currentGroup()
        val root = collectorOf(rootCollectionId)?.envelope
        mutableState.update { current ->
            val summaries = root?.toSummary(group)?.let { summary ->
                (current.summaries.filter { it.localKey != summary.localKey } + summary)
                    .sortedByDescending { it.updatedAtMs }
            } ?: current.summaries
            current.copy(summaries = summaries, root = root, active = collectorOf(activeSessionId)?.envelope, group = group)
        }
    }

    // Root first, because false sorts before true, then supplements by creation time.
    private fun currentGroup(): List<Km3CollectionEnvelope> = collectors.values.map { it.envelope }
        .sortedWith(compareBy<Km3CollectionEnvelope> { it.collectionId != rootCollectionId }.thenBy { it.createdAtMs })

    private fun runCommand(block: () -> Unit) = runCatching(block).onFailure(::reportError)

    // Clears both busy flags so the UI is not left locked. The error's own message is shown, or a
    // default when it has none.
    private fun reportError(error: Throwable) {
        mutableState.update {
            it.copy(
                loading = false,
                markerCommandRunning = false,
                message = error.message ?: "科三采集操作失败",
            )
        }
        publishFromMemory()
    }
}
