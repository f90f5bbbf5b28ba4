/*
 * Keeps one RoadPlanDraft for recording a road route and replaces it with a modified copy on every
 * change. Location snapshots arrive through onSelection and become points on the main track. A new
 * segment starts whenever the service source or segment sequence changes, or when a sample
 * sequence number is skipped. Button presses become RoadAnchor entries with a target time;
 * resolveTypedAnchor or finalizeAnchor later snap them onto a main-track point to form
 * exam-project points. Most mutators call checkWritable first, so conflict, completing and
 * completed states reject edits. localRevision is raised on feature and point changes, and
 * applyRemote compares it with the sent revision before taking the server's distance.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.location.AcceptedLocationSample
import cn.elrozo.coach.location.LocationSelectionSnapshot
import cn.elrozo.coach.location.LocationSelectionState
import java.util.UUID

/**
 * The initial draft goes through recovered() and ensureMainTrack() before use. Only this class can
 * assign draft; callers read it or use the value each method returns.
 */
class RoadPlanCollector(initial: RoadPlanDraft) {
    var draft: RoadPlanDraft = initial.recovered().ensureMainTrack()
        private set

    /**
     * Switches to RUNNING and makes the main track the current feature. waitForElapsedAfterNanos
     * is set to the current sample's elapsed time, so onSelection later skips that sample and any
     * older one. Refused while EDITING, but only after the writability and main-track checks pass.
     */
    fun start(current: LocationSelectionSnapshot?): RoadPlanDraft {
        checkWritable()
        val main = draft.mainTrack ?: error("主轨迹不存在")
        if (draft.intent == RoadCollectionIntent.EDITING) throw IllegalArgumentException("请先取消编辑")
        draft = draft.copy(
            currentFeatureId = main.clientId,
            intent = RoadCollectionIntent.RUNNING,
            selectedPointIndex = null,
            waitForElapsedAfterNanos = current?.currentSample?.elapsedRealtimeNanos,
            selectionState = current?.status?.reason ?: "等待定位",
        )
        // Only an empty main track takes the snapshot's sample here. A track that already has
        // points waits for a newer sample through onSelection.
        current?.takeIf { it.status.state == LocationSelectionState.AVAILABLE }?.currentSample?.let { sample ->
            if (main.points.isEmpty()) appendTrackPoint(main, sample, current.trackSampleSequence, current.trackSegmentSequence)
        }
        return draft
    }

    /**
     * Returns the draft unchanged in CONFLICT, COMPLETING or COMPLETED, and does not call
     * checkWritable. Otherwise it closes the open segment, so the next appended point gets a new
     * segment number. It also records the current sample time, so after resuming only samples
     * newer than the pause are collected.
     */
    fun pause(current: LocationSelectionSnapshot?, reason: String = "已暂停"): RoadPlanDraft {
        if (draft.intent in setOf(RoadCollectionIntent.CONFLICT, RoadCollectionIntent.COMPLETING, RoadCollectionIntent.COMPLETED)) return draft
        draft = closeSegment().copy(
            currentFeatureId = draft.mainTrack?.clientId,
            intent = RoadCollectionIntent.PAUSED,
            selectedPointIndex = null,
            waitForElapsedAfterNanos = current?.currentSample?.elapsedRealtimeNanos,
            selectionState = reason,
        )
        return draft
    }

    /**
     * Valid only in COMPLETING and returns to PAUSED with the segment closed. Unlike pause, it
     * keeps the existing waitForElapsedAfterNanos.
     */
    fun cancelCompleting(reason: String): RoadPlanDraft {
        if (draft.intent != RoadCollectionIntent.COMPLETING) throw IllegalArgumentException("线路不在完成中")
        draft = closeSegment().copy(
            currentFeatureId = draft.mainTrack?.clientId,
            intent = RoadCollectionIntent.PAUSED,
            selectedPointIndex = null,
            selectionState = reason,
        )
        return draft
    }

    /**
     * Handles each location snapshot. Outside RUNNING it only refreshes selectionState, and it
     * changes nothing in the three locked states. In RUNNING, an unavailable or missing sample
     * closes the segment. Otherwise the sample is appended unless it is not newer than
     * waitForElapsedAfterNanos or its sequence is not above lastTrackSampleSequence.
     */
    fun onSelection(snapshot: LocationSelectionSnapshot): RoadCollectionChange {
        if (draft.intent != RoadCollectionIntent.RUNNING) {
            if (draft.intent in setOf(RoadCollectionIntent.CONFLICT, RoadCollectionIntent.COMPLETING, RoadCollectionIntent.COMPLETED)) {
                return RoadCollectionChange(draft)
            }
            draft = draft.copy(selectionState = snapshot.status.reason)
            return RoadCollectionChange(draft)
        }
        val sample = snapshot.currentSample
        if (snapshot.status.state != LocationSelectionState.AVAILABLE || sample == null) {
            // Read before closeSegment, so boundaryClosed is true only if a segment was actually
            // open.
            val closed = draft.segmentOpen
            draft = closeSegment().copy(selectionState = snapshot.status.reason)
            return RoadCollectionChange(draft, boundaryClosed = closed)
        }
        val main = draft.mainTrack ?: run {
            draft = draft.copy(selectionState = snapshot.status.reason)
            return RoadCollectionChange(draft)
        }
        // A skipped sample sequence means location events were lost; start a new segment from here.
        val gapped = draft.segmentOpen &&
            draft.lastTrackSampleSequence >= 0 &&
            snapshot.trackSampleSequence > draft.lastTrackSampleSequence + 1
        // A negative lastTrackSampleSequence counts as having no previous sample, so the first
        // sample is never a gap. Example: last sequence 10 and incoming 12 with the same source
        // and segment gives gapped = true. The segment is closed and sample 12 starts a new
        // segment number.
        val segmentChanged = draft.segmentOpen && (
            gapped || !openSegmentMatches(draft, sample, snapshot.trackSegmentSequence)
            )
        // After this, appendTrackPoint sees segmentOpen false and assigns the highest segment
        // number plus one.
        if (segmentChanged) draft = closeSegment()
        if (gapped) {
            draft = draft.copy(selectionState = "检测到定位事件缺口，已从当前点新开分段")
        }
        // Skips the sample that was current when start or pause ran, and anything at or before it.
        // boundaryClosed still reports a segment closed above.
        draft.waitForElapsedAfterNanos?.let {
            if (sample.elapsedRealtimeNanos <= it) {
                draft = draft.copy(selectionState = snapshot.status.reason)
                return RoadCollectionChange(draft, boundaryClosed = segmentChanged)
            }
        }
        // Drops duplicate or replayed samples. lastTrackSampleSequence never decreases, because
        // appendTrackPoint stores it with maxOf.
        if (snapshot.trackSampleSequence <= draft.lastTrackSampleSequence) {
            draft = draft.copy(selectionState = snapshot.status.reason)
            return RoadCollectionChange(draft, boundaryClosed = segmentChanged)
        }
        appendTrackPoint(main, sample, snapshot.trackSampleSequence, snapshot.trackSegmentSequence)
        return RoadCollectionChange(draft, pointAppended = true, boundaryClosed = segmentChanged)
    }

    /**
     * Records an anchor with no project at the moment of a button press. It needs RUNNING and
     * valid press times. buildAnchor may first append the snapshot's sample, so the anchor has a
     * nearby point to snap to. The anchor stays pending until finalizeAnchor or deleteAnchor
     * removes it.
     */
    fun markAnchor(
        pressElapsedRealtimeNanos: Long,
        pressTimeMs: Long,
        snapshot: LocationSelectionSnapshot? = null,
    ): RoadPlanDraft {
        checkWritable()
        requireCanMark(pressElapsedRealtimeNanos, pressTimeMs)
        val anchor = buildAnchor(pressElapsedRealtimeNanos, pressTimeMs, snapshot)
        draft = draft.copy(
            anchors = draft.anchors + anchor,
            selectionState = "已标记锚点 ${draft.anchors.size + 1}",
        )
        return draft
    }

    /**
     * Creates an EXAM_PROJECT with no points, plus a start anchor tied to it, and makes it the
     * active project, so only one project is open at a time. sort is the feature count before
     * adding; projectsInTrackOrder then reorders the list.
     */
    fun markProjectStart(
        template: RoadFeatureTemplate,
        pressElapsedRealtimeNanos: Long,
        pressTimeMs: Long,
        snapshot: LocationSelectionSnapshot? = null,
    ): RoadPlanDraft {
        checkWritable()
        requireCanMark(pressElapsedRealtimeNanos, pressTimeMs)
        if (draft.activeProjectId != null) throw IllegalArgumentException("请先标记当前项目结束点，或暂缓当前项目")
        requireValidProjectTemplate(template)
        val projectId = UUID.randomUUID().toString()
        val anchor = buildAnchor(pressElapsedRealtimeNanos, pressTimeMs, snapshot, projectId, "start")
        val project = RoadFeature(
            clientId = projectId,
            sort = draft.features.size,
            type = RoadFeatureType.EXAM_PROJECT,
            name = template.name,
            template = template,
        )
        draft = draft.copy(
            features = (draft.features + project).projectsInTrackOrder(),
            anchors = draft.anchors + anchor,
            activeProjectId = projectId,
            currentFeatureId = draft.mainTrack?.clientId,
            selectionState = "${template.name}开始点待吸附",
            localRevision = draft.localRevision + 1L,
        )
        // With failIfUnresolved false, an anchor that cannot snap stays in anchors, the returned
        // Boolean is ignored, and the press still succeeds.
        resolveTypedAnchor(anchor.id, failIfUnresolved = false)
        return draft
    }

    /**
     * Adds the end anchor for the active project and clears activeProjectId even if the anchor
     * cannot snap yet. The project can then only be reopened through resumeProject, which refuses
     * once an end exists.
     */
    fun markProjectEnd(
        pressElapsedRealtimeNanos: Long,
        pressTimeMs: Long,
        snapshot: LocationSelectionSnapshot? = null,
    ): RoadPlanDraft {
        checkWritable()
        requireCanMark(pressElapsedRealtimeNanos, pressTimeMs)
        val projectId = draft.activeProjectId ?: error("当前没有待结束的考试项目")
        val project = draft.features.firstOrNull { it.clientId == projectId && it.type == RoadFeatureType.EXAM_PROJECT }
            ?: error("当前考试项目不存在")
        // An end is refused whether it already exists as a project point or as a pending anchor.
        if (project.pointForRole("end") != null || draft.anchors.any { it.projectClientId == projectId && it.pointRole == "end" }) {
            throw IllegalArgumentException("${project.name}结束点已标记")
        }
        val anchor = buildAnchor(pressElapsedRealtimeNanos, pressTimeMs, snapshot, projectId, "end")
        draft = draft.copy(
            anchors = draft.anchors + anchor,
            activeProjectId = null,
            currentFeatureId = draft.mainTrack?.clientId,
            selectionState = "${project.name}结束点待吸附",
        )
        resolveTypedAnchor(anchor.id, failIfUnresolved = false)
        return draft
    }

    /**
     * Clears activeProjectId without touching the project or its anchors, so another project can
     * start; resumeProject can reopen this one later.
     */
    fun deferActiveProject(): RoadPlanDraft {
        checkWritable()
        val projectId = draft.activeProjectId ?: error("当前没有待暂缓的考试项目")
        val project = draft.features.firstOrNull { it.clientId == projectId } ?: error("当前没有待暂缓的考试项目")
        draft = draft.copy(
            activeProjectId = null,
            selectionState = "${project.name}已暂缓，可稍后补点",
        )
        return draft
    }

    /**
     * Reopens a project to collect its end point. Requires no other active project, a start that
     * exists as a point or pending anchor, and no end yet. Legacy single-point projects are
     * refused.
     */
    fun resumeProject(clientId: String): RoadPlanDraft {
        checkWritable()
        if (draft.activeProjectId != null) throw IllegalArgumentException("请先完成或暂缓当前项目")
        val project = draft.features.firstOrNull { it.clientId == clientId && it.type == RoadFeatureType.EXAM_PROJECT }
            ?: error("考试项目不存在")
        val points = project.resolveProjectPoints()
        if (points.legacySinglePoint) throw IllegalArgumentException("旧单点项目无需补结束点")
        val hasStart = points.start != null || draft.hasTypedAnchor(clientId, "start")
        if (!hasStart) throw IllegalArgumentException("项目尚未标记开始点")
        if (points.end != null || draft.hasTypedAnchor(clientId, "end")) throw IllegalArgumentException("项目结束点已标记")
        draft = draft.copy(
            activeProjectId = clientId,
            selectionState = "继续采集${project.name}结束点",
        )
        return draft
    }

    /**
     * Out-of-range values are clamped rather than rejected. buildAnchor reads the delay when each
     * anchor is created, so existing anchors keep their targetTimeMs.
     */
    fun setReactionDelay(millis: Long): RoadPlanDraft {
        checkWritable()
        draft = draft.copy(reactionDelayMillis = millis.coerceIn(MIN_REACTION_DELAY_MILLIS, MAX_REACTION_DELAY_MILLIS))
        return draft
    }

    /**
     * Steps an anchor one track point back or forward. It finds the point whose time is nearest
     * the anchor's targetTimeMs, then calls moveAnchorTo with that index plus offset. Example:
     * nearest index 0 with offset -1 gives -1, which moveAnchorTo clamps to 0.
     */
    fun moveAnchor(anchorId: String, offset: Int): RoadPlanDraft {
        checkWritable()
        if (offset != -1 && offset != 1) throw IllegalArgumentException("锚点每次只能移动一个轨迹点")
        val anchor = draft.anchors.firstOrNull { it.id == anchorId } ?: error("锚点不存在")
        val points = draft.mainTrack?.points.orEmpty()
        if (points.isEmpty()) {
            throw IllegalArgumentException("主轨迹没有可吸附的点")
        }
        val current = nearestTrackPointIndex(points, anchor.targetTimeMs)
        return moveAnchorTo(anchorId, current + offset)
    }

    /**
     * Sets the anchor's targetTimeMs to the chosen point's timeMs and flags it manuallyAdjusted.
     * It does not resolve the anchor and does not change localRevision.
     */
    fun moveAnchorTo(anchorId: String, pointIndex: Int): RoadPlanDraft {
        checkWritable()
        val points = draft.mainTrack?.points.orEmpty()
        if (points.isEmpty()) {
            throw IllegalArgumentException("主轨迹没有可吸附的点")
        }
        if (draft.anchors.none { it.id == anchorId }) {
            throw IllegalArgumentException("锚点不存在")
        }
        // Example: index 50 on a 10-point track is clamped to 9, and selectionState shows it as
        // point 10.
        val index = pointIndex.coerceIn(points.indices)
        draft = draft.copy(
            anchors = draft.anchors.map { anchor ->
                if (anchor.id == anchorId) {
                    anchor.copy(targetTimeMs = points[index].timeMs, manuallyAdjusted = true)
                } else {
                    anchor
                }
            },
            selectionState = "锚点已吸附到轨迹点 ${index + 1}",
        )
        return draft
    }

    fun deleteAnchor(anchorId: String): RoadPlanDraft {
        checkWritable()
        val anchor = draft.anchors.firstOrNull { it.id == anchorId } ?: error("锚点不存在")
        // Deleting a start anchor removes its whole project and every anchor tied to it, then
        // renumbers sort from 0. Deleting any other anchor removes only that anchor.
        val projectClientId = anchor.projectClientId.takeIf { anchor.pointRole == "start" }
        val features = if (projectClientId == null) {
            draft.features
        } else {
            draft.features
                .filterNot { it.clientId == projectClientId }
                .mapIndexed { index, feature -> feature.copy(sort = index) }
        }
        // activeProjectId is cleared only when it was the removed project. localRevision rises
        // only when the feature list changed.
        draft = draft.copy(
            features = features,
            anchors = draft.anchors.filterNot { it.id == anchorId || (projectClientId != null && it.projectClientId == projectClientId) },
            activeProjectId = draft.activeProjectId.takeIf { it != projectClientId },
            selectionState = if (projectClientId == null) "锚点已删除" else "待定型项目及关联锚点已删除",
            localRevision = draft.localRevision + if (projectClientId != null) 1L else 0L,
        )
        return draft
    }

    /**
     * Turns an anchor into a project point. An anchor tied to a project is resolved into that
     * project and throws if it cannot snap; any given template must match the project's itemId. An
     * anchor with no project needs a template and becomes a new single-point EXAM_PROJECT at the
     * snapped point, and the anchor is removed.
     */
    fun finalizeAnchor(anchorId: String, template: RoadFeatureTemplate? = null): RoadPlanDraft {
        checkWritable()
        val anchor = draft.anchors.firstOrNull { it.id == anchorId } ?: error("锚点不存在")
        anchor.projectClientId?.let { projectId ->
            val project = draft.features.firstOrNull { it.clientId == projectId && it.type == RoadFeatureType.EXAM_PROJECT }
                ?: error("锚点关联的考试项目不存在")
            if (template != null && template.itemId != project.template?.itemId) {
                throw IllegalArgumentException("锚点关联的考试项目模板不匹配")
            }
            resolveTypedAnchor(anchorId, failIfUnresolved = true)
            return draft
        }
        val selectedTemplate = template ?: error("旧锚点需要选择考试项目")
        requireValidProjectTemplate(selectedTemplate)
        val resolved = resolveAnchorPoint(anchor)
        // resolved.error carries the reason from resolveAnchorPoint: no nearby point, a degraded
        // point, or no valid bearing.
        val point = resolved.point ?: error(resolved.error ?: "锚点不能定型")
        val project = RoadFeature(
            clientId = UUID.randomUUID().toString(),
            sort = draft.features.size,
            type = RoadFeatureType.EXAM_PROJECT,
            name = selectedTemplate.name,
            template = selectedTemplate,
            points = listOf(point),
        )
        draft = draft.copy(
            features = (draft.features + project).projectsInTrackOrder(),
            anchors = draft.anchors.filterNot { it.id == anchorId },
            currentFeatureId = draft.mainTrack?.clientId,
            selectionState = "锚点已定型为${selectedTemplate.name}",
            localRevision = draft.localRevision + 1L,
        )
        return draft
    }

    /**
     * Only the broadcast settings can change. Item id and name must match the existing project,
     * and the template is validated before commitFeatures recomputes distance and raises
     * localRevision.
     */
    fun updateProjectTemplate(clientId: String, template: RoadFeatureTemplate): RoadPlanDraft {
        checkWritable()
        val feature = draft.features.firstOrNull { it.clientId == clientId } ?: error("考试项目不存在")
        if (feature.type != RoadFeatureType.EXAM_PROJECT || feature.template?.itemId != template.itemId) {
            throw IllegalArgumentException("考试项目模板不匹配")
        }
        if (template.name != feature.name) throw IllegalArgumentException("考试项目名称固定使用项目字典")
        requireValidProjectTemplate(template)
        draft = commitFeatures(
            draft.features.map {
                if (it.clientId == clientId) it.copy(template = template) else it
            },
        ).copy(selectionState = "${feature.name}播报配置已更新")
        return draft
    }

    /**
     * Removes the newest main-track point. Refused when it is the only point while anchors exist,
     * or when a project point or pending anchor sits on it. The segment is closed first, so the
     * next collected point starts a new segment number.
     */
    fun removeLastPoint(): RoadPlanDraft {
        checkWritable()
        val main = draft.mainTrack ?: error("主轨迹不存在")
        if (main.points.isEmpty()) throw IllegalArgumentException("当前要素没有可删除的点")
        if (main.points.size <= 1 && draft.anchors.isNotEmpty()) {
            throw IllegalArgumentException("请先定型或删除锚点，再删除最后一个轨迹点")
        }
        if (draft.hasProjectAt(main.points.last())) {
            throw IllegalArgumentException("该轨迹点已有定型项目，请先删除项目")
        }
        if (draft.hasAnchorAt(main.points.last())) {
            throw IllegalArgumentException("该轨迹点已有待回放锚点，请先处理锚点")
        }
        draft = closeSegment()
        val features = draft.features.map {
            if (it.clientId == main.clientId) it.copy(points = it.points.dropLast(1)) else it
        }
        draft = commitFeatures(features).copy(selectedPointIndex = null)
        return draft
    }

    /**
     * Enters EDITING on the main track with the segment closed. onSelection and the marking
     * methods need RUNNING, so no points are appended while editing. Apart from checkWritable, any
     * intent may enter, including RUNNING and PAUSED.
     */
    fun beginEditing(): RoadPlanDraft {
        checkWritable()
        val main = draft.mainTrack ?: error("主轨迹不存在")
        draft = closeSegment().copy(
            intent = RoadCollectionIntent.EDITING,
            currentFeatureId = main.clientId,
            selectedPointIndex = null,
            selectionState = "点击画布选择轨迹点",
        )
        return draft
    }

    /**
     * Checks the index against currentFeature rather than mainTrack; beginEditing points
     * currentFeatureId at the main track. checkWritable is not called here.
     */
    fun selectPoint(index: Int): RoadPlanDraft {
        if (draft.intent != RoadCollectionIntent.EDITING) throw IllegalArgumentException("当前不在编辑状态")
        val indices = draft.currentFeature?.points?.indices ?: IntRange.EMPTY
        if (index !in indices) throw IllegalArgumentException("顶点不存在")
        draft = draft.copy(selectedPointIndex = index, selectionState = "已选择顶点 ${index + 1}")
        return draft
    }

    /**
     * Overwrites the selected vertex with the snapshot's sample but keeps the original segment
     * number, so segment grouping is unchanged. The sample's service source must equal the
     * replaced point's source. Vertices with a project point or pending anchor on them are
     * protected.
     */
    fun replaceSelectedPoint(snapshot: LocationSelectionSnapshot): RoadPlanDraft {
        checkWritable()
        if (draft.intent != RoadCollectionIntent.EDITING) throw IllegalArgumentException("请先进入编辑状态")
        val main = draft.mainTrack ?: error("主轨迹不存在")
        val index = draft.selectedPointIndex ?: error("请先在画布选择顶点")
        val original = main.points.getOrNull(index) ?: error("顶点不存在")
        if (draft.hasProjectAt(original)) {
            throw IllegalArgumentException("该轨迹点已有定型项目，请先删除项目")
        }
        if (draft.hasAnchorAt(original)) {
            throw IllegalArgumentException("该轨迹点已有待回放锚点，请先处理锚点")
        }
        val sample = snapshot.requireAvailableSample()
        if (original.source != sample.serviceSource) {
            throw IllegalArgumentException("改点定位来源必须与原分段一致")
        }
        val replacement = sample.toFeaturePoint(original.segment)
        val features = draft.features.map {
            if (it.clientId == main.clientId) {
                // toMutableList builds a new list, so the previous draft's point list is not
                // mutated.
                it.copy(points = it.points.toMutableList().also { points -> points[index] = replacement })
            } else {
                it
            }
        }
        draft = commitFeatures(features).copy(selectedPointIndex = index)
        return draft
    }

    /**
     * Has the same guards as removeLastPoint, but for any selected index. Selection is cleared
     * because later indices shift down by one. No closeSegment is needed: EDITING was entered
     * through beginEditing, which closed it.
     */
    fun deleteSelectedPoint(): RoadPlanDraft {
        checkWritable()
        if (draft.intent != RoadCollectionIntent.EDITING) throw IllegalArgumentException("请先进入编辑状态")
        val main = draft.mainTrack ?: error("主轨迹不存在")
        val index = draft.selectedPointIndex ?: error("请先在画布选择顶点")
        if (index !in main.points.indices) throw IllegalArgumentException("顶点不存在")
        if (main.points.size <= 1 && draft.anchors.isNotEmpty()) {
            throw IllegalArgumentException("请先定型或删除锚点，再删除最后一个轨迹点")
        }
        if (draft.hasProjectAt(main.points[index])) {
            throw IllegalArgumentException("该轨迹点已有定型项目，请先删除项目")
        }
        if (draft.hasAnchorAt(main.points[index])) {
            throw IllegalArgumentException("该轨迹点已有待回放锚点，请先处理锚点")
        }
        val features = draft.features.map {
            if (it.clientId == main.clientId) {
                it.copy(points = it.points.filterIndexed { pointIndex, _ -> pointIndex != index })
            } else {
                it
            }
        }
        draft = commitFeatures(features).copy(selectedPointIndex = null)
        return draft
    }

    /**
     * Does nothing outside EDITING. It always goes to PAUSED, never back to RUNNING, so start must
     * run before collection resumes.
     */
    fun cancelEditing(): RoadPlanDraft {
        if (draft.intent != RoadCollectionIntent.EDITING) return draft
        draft = draft.copy(
            intent = RoadCollectionIntent.PAUSED,
            selectedPointIndex = null,
            selectionState = "已取消编辑",
        )
        return draft
    }

    /**
     * Removes a non-main feature and renumbers sort from 0. Refused while any anchor still
     * references it. It also pauses collection, closes the segment, and clears activeProjectId if
     * the deleted feature was the active project.
     */
    fun deleteFeature(clientId: String): RoadPlanDraft {
        checkWritable()
        val feature = draft.features.firstOrNull { it.clientId == clientId } ?: error("道路要素不存在")
        if (feature.clientId == draft.mainTrack?.clientId) throw IllegalArgumentException("主轨迹不能删除")
        if (draft.anchors.any { it.projectClientId == clientId }) {
            throw IllegalArgumentException("项目仍有待回放点位，请先处理关联锚点")
        }
        val features = draft.features
            .filterNot { it.clientId == clientId }
            .mapIndexed { index, item -> item.copy(sort = index) }
        draft = closeSegment().copy(
            features = features,
            currentFeatureId = draft.mainTrack?.clientId,
            activeProjectId = draft.activeProjectId.takeIf { it != clientId },
            intent = RoadCollectionIntent.PAUSED,
            selectedPointIndex = null,
            distanceMeters = roadPlanDistance(features),
            localRevision = draft.localRevision + 1L,
        )
        return draft
    }

    /**
     * Checks the draft with firstCompletionError. On failure it pauses, points currentFeatureId at
     * the offending feature and throws with the same message; the paused draft remains after the
     * exception. On success it enters COMPLETING, where checkWritable blocks edits until
     * applyRemote reports completed or cancelCompleting returns to PAUSED.
     */
    fun markCompleting(): RoadPlanDraft {
        checkWritable()
        firstCompletionError()?.let { (featureId, message) ->
            draft = closeSegment().copy(
                intent = RoadCollectionIntent.PAUSED,
                currentFeatureId = featureId,
                selectedPointIndex = null,
                selectionState = message,
            )
            throw IllegalStateException(message)
        }
        draft = closeSegment().copy(intent = RoadCollectionIntent.COMPLETING, selectedPointIndex = null)
        return draft
    }

    /**
     * Applies a server write result. version and status are always taken. distanceMeters is taken
     * only when localRevision still equals sentRevision. Example: sent at 7, then two appended
     * points raise it to 9, so the local distance is kept. remoteSaveBlocked is cleared, but
     * intent changes only when status is completed, so a CONFLICT intent remains.
     */
    fun applyRemote(result: RoadPlanWriteResult, sentRevision: Long): RoadPlanDraft {
        val accepted = draft.localRevision == sentRevision
        draft = draft.copy(
            version = result.version,
            status = result.status,
            intent = when {
                result.status == "completed" -> RoadCollectionIntent.COMPLETED
                else -> draft.intent
            },
            distanceMeters = if (accepted) result.distanceMeters else draft.distanceMeters,
            remoteSaveBlocked = false,
        )
        return draft
    }

    /**
     * Enters CONFLICT with remoteSaveBlocked set. checkWritable then rejects edits, and
     * onSelection and pause return the draft unchanged while intent stays CONFLICT.
     */
    fun markConflict(message: String = "线路版本冲突，请选择处理方式"): RoadPlanDraft {
        draft = closeSegment().copy(
            intent = RoadCollectionIntent.CONFLICT,
            selectedPointIndex = null,
            selectionState = message,
            remoteSaveBlocked = true,
        )
        return draft
    }

    /**
     * Marking needs RUNNING. The elapsed press time may be 0, but the wall-clock press time must
     * be positive.
     */
    private fun requireCanMark(
        pressElapsedRealtimeNanos: Long,
        pressTimeMs: Long,
    ) {
        if (draft.intent != RoadCollectionIntent.RUNNING) {
            throw IllegalArgumentException("请先开始或继续采集")
        }
        if (pressElapsedRealtimeNanos < 0L || pressTimeMs <= 0L) {
            throw IllegalArgumentException("锚点时间无效")
        }
    }

    private fun buildAnchor(
        pressElapsedRealtimeNanos: Long,
        pressTimeMs: Long,
        snapshot: LocationSelectionSnapshot?,
        projectClientId: String? = null,
        pointRole: String? = null,
    ): RoadAnchor {
        // Before timing the anchor, the current sample is put on the track: it is appended if its
        // sequence is newer than the stored one, or if the last point differs in time or
        // coordinates. This can append even while onSelection would still wait on
        // waitForElapsedAfterNanos.
        val usable = snapshot?.takeIf { it.status.state == LocationSelectionState.AVAILABLE }
        val sample = usable?.currentSample
        val main = draft.mainTrack
        val lastPoint = main?.points?.lastOrNull()
        val samplePointMissing = sample != null && (
            lastPoint == null ||
                lastPoint.timeMs != sample.timeMs ||
                lastPoint.lat != sample.latitude ||
                lastPoint.lng != sample.longitude
            )
        if (sample != null && main != null && usable != null &&
            (usable.trackSampleSequence > draft.lastTrackSampleSequence || samplePointMissing)
        ) {
            appendTrackPoint(main, sample, usable.trackSampleSequence, usable.trackSegmentSequence)
        }
        // Map the press moment onto the sample's wall clock using the elapsed-realtime difference.
        val targetTime = sample?.let {
            // Example: sample timeMs 1,000,000 at elapsed 5,000,000,000 ns and a press at
            // 5,300,000,000 ns give 1,000,300. With reactionDelayMillis 800, targetTimeMs is
            // 999,500. Without a usable sample, the raw pressTimeMs is used.
            it.timeMs + (pressElapsedRealtimeNanos - it.elapsedRealtimeNanos) / 1_000_000L
        } ?: pressTimeMs
        return RoadAnchor(
            id = UUID.randomUUID().toString(),
            pressElapsedRealtimeNanos = pressElapsedRealtimeNanos,
            pressTimeMs = targetTime,
            targetTimeMs = targetTime - draft.reactionDelayMillis,
            projectClientId = projectClientId,
            pointRole = pointRole,
        )
    }

    /**
     * Snaps a project anchor onto the main track and adds the point with its role to the project,
     * then removes the anchor and raises localRevision. If no point resolves or sortByTrackOrder
     * throws, it returns false and leaves the anchor pending when failIfUnresolved is false, and
     * throws when it is true. A role the project already has is always refused.
     */
    private fun resolveTypedAnchor(anchorId: String, failIfUnresolved: Boolean): Boolean {
        val anchor = draft.anchors.firstOrNull { it.id == anchorId } ?: error("锚点不存在")
        val projectId = anchor.projectClientId ?: error("锚点没有关联考试项目")
        val role = anchor.pointRole ?: error("锚点没有关联点位角色")
        val project = draft.features.firstOrNull { it.clientId == projectId && it.type == RoadFeatureType.EXAM_PROJECT }
            ?: error("锚点关联的考试项目不存在")
        if (project.points.any { it.role == role }) {
            throw IllegalArgumentException("${project.name}的${roleName(role)}点已存在")
        }
        val resolved = resolveAnchorPoint(anchor)
        val point = resolved.point
        if (point == null) {
            if (failIfUnresolved) throw IllegalStateException(resolved.error ?: "锚点不能定型")
            return false
        }
        // A failure from sortByTrackOrder is rethrown or turned into false under the same flag as
        // a missing point.
        val sortedPoints = runCatching {
            draft.sortByTrackOrder(project.points + point)
        }.getOrElse {
            if (failIfUnresolved) throw it
            return false
        }
        val nextProject = project.copy(points = sortedPoints)
        val features = draft.features.map { if (it.clientId == projectId) nextProject else it }.projectsInTrackOrder()
        draft = draft.copy(
            features = features,
            anchors = draft.anchors.filterNot { it.id == anchorId },
            currentFeatureId = draft.mainTrack?.clientId,
            selectionState = "${project.name}${roleName(role)}点已记录",
            localRevision = draft.localRevision + 1L,
        )
        return true
    }

    /**
     * Uses the point chosen by autoSnapPointIndex, which must have usage track_and_project. The
     * bearing is taken from that point if valid. Otherwise it comes from the last point up to and
     * including it that moves faster than 0.5 m/s with a valid bearing. Failing that, start
     * anchors only may take the first such point from the snapped one onward. The result copies
     * the point with that bearing and the anchor's role.
     */
    private fun resolveAnchorPoint(anchor: RoadAnchor): AnchorResolution {
        val points = draft.mainTrack?.points.orEmpty()
        val index = anchor.autoSnapPointIndex(points) ?: return AnchorResolution(
            error = "锚点时间附近没有轨迹点，请手动移动锚点",
        )
        val nearest = points[index]
        if (nearest.usage != "track_and_project") {
            return AnchorResolution(
                error = "降级轨迹点不能定型为考试项目，请移动锚点",
            )
        }
        // Example: snapped point 4 has no valid bearing, and none of points 0-4 moves faster than
        // 0.5 m/s with one. An end anchor then fails, while a start anchor can take point 6's
        // bearing.
        val bearing = nearest.bearingDegrees.takeIf { isValidBearing(it) }
            ?: points.take(index + 1)
                .lastOrNull { (it.speedMetersPerSecond ?: 0.0) > 0.5 && isValidBearing(it.bearingDegrees) }
                ?.bearingDegrees
            ?: points.drop(index)
                .firstOrNull {
                    (anchor.automaticStart || anchor.pointRole == "start") &&
                        (it.speedMetersPerSecond ?: 0.0) > 0.5 && isValidBearing(it.bearingDegrees)
                }
                ?.bearingDegrees
        if (!isValidBearing(bearing)) {
            return AnchorResolution(
                error = "考试项目需要有效方向角，请移动锚点",
            )
        }
        return AnchorResolution(point = nearest.copy(bearingDegrees = bearing, role = anchor.pointRole))
    }

    /**
     * Rejects a non-positive itemId, a blank name or function name, any broadcast text over 500
     * characters, and delays that fail validDelay.
     */
    private fun requireValidProjectTemplate(template: RoadFeatureTemplate) {
        if (template.itemId <= 0 || template.name.isBlank() || template.functionName.isBlank()) {
            throw IllegalArgumentException("考试项目模板无效")
        }
        listOf(template.startText, template.middleText, template.endText).forEach { text ->
            if (text.length > 500) throw IllegalArgumentException("单段播报文本不能超过 500 字")
        }
        if (!validDelay(template.middleDelayedMeters) || !validDelay(template.endDelayedMeters)) {
            throw IllegalArgumentException("播报延时必须在 0-1000 米内")
        }
    }

    /**
     * Continues the last point's segment when a segment is open and its source and segment
     * sequence still match; otherwise it uses the highest segment number plus one, so the first
     * point is segment 0. Example: points in segments 0 and 1 with no open segment give segment 2.
     * It then records the open segment's details, raises lastTrackSampleSequence, recomputes
     * distance and raises localRevision.
     */
    private fun appendTrackPoint(
        feature: RoadFeature,
        sample: AcceptedLocationSample,
        trackSampleSequence: Long,
        trackSegmentSequence: Long,
    ) {
        val segment = if (draft.segmentOpen && openSegmentMatches(draft, sample, trackSegmentSequence)) {
            // Falls back to segment 0 when a segment is open but the feature has no points yet.
            feature.points.lastOrNull()?.segment ?: 0
        } else {
            (feature.points.maxOfOrNull { it.segment } ?: -1) + 1
        }
        val point = sample.toFeaturePoint(segment)
        val features = draft.features.map {
            if (it.clientId == feature.clientId) it.copy(points = it.points + point) else it
        }
        // The first point appended to a GROUP feature while no display origin exists sets the
        // origin; later points leave it unchanged.
        val firstMainPoint = feature.type == RoadFeatureType.GROUP && draft.displayOriginLatitude == null
        draft = draft.copy(
            features = features,
            displayOriginLatitude = if (firstMainPoint) point.lat else draft.displayOriginLatitude,
            displayOriginLongitude = if (firstMainPoint) point.lng else draft.displayOriginLongitude,
            segmentOpen = true,
            openSegmentSource = point.source,
            openSegmentSequence = trackSegmentSequence,
            openSegmentFixType = point.fixType,
            openSegmentUsage = point.usage,
            lastTrackSampleSequence = maxOf(draft.lastTrackSampleSequence, trackSampleSequence),
            distanceMeters = roadPlanDistance(features),
            localRevision = draft.localRevision + 1L,
        )
    }

    /**
     * Shared tail of point and template edits: replaces the feature list, recomputes
     * distanceMeters and raises localRevision. Callers then copy in their own selection fields.
     */
    private fun commitFeatures(features: List<RoadFeature>): RoadPlanDraft {
        draft = draft.copy(
            features = features,
            distanceMeters = roadPlanDistance(features),
            localRevision = draft.localRevision + 1L,
        )
        return draft
    }

    /**
     * Returns the first failing rule as the feature id to focus plus a message, or null when the
     * draft can complete. Checks run in this order: a GROUP with at least two points, no pending
     * anchors, no active project, at least one EXAM_PROJECT, per-type point counts, then a display
     * origin. The feature id may be null.
     */
    private fun firstCompletionError(): Pair<String?, String>? {
        if (draft.features.none { it.type == RoadFeatureType.GROUP && it.points.size >= 2 }) {
            return draft.features.firstOrNull { it.type == RoadFeatureType.GROUP }?.clientId to "至少需要一个包含 2 个点的分组"
        }
        if (draft.anchors.isNotEmpty()) return draft.mainTrack?.clientId to "还有 ${draft.anchors.size} 个未定型锚点"
        draft.activeProjectId?.let { id ->
            val name = draft.features.firstOrNull { it.clientId == id }?.name ?: ""
            return id to "${name}尚未标记结束点，请完成或暂缓当前项目"
        }
        val exams = draft.features.filter { it.type == RoadFeatureType.EXAM_PROJECT }
        if (exams.isEmpty()) return null to "至少需要一个有效考试项目"
        // Point counts: a road sign needs exactly 1, a project needs a start, a no-parking zone
        // needs at least 3, and other types need at least 2. Checking stops at the first invalid
        // feature in list order.
        draft.features.firstNotNullOfOrNull { feature ->
            val valid = when (feature.type) {
                RoadFeatureType.ROAD_SIGN -> feature.points.size == 1
                RoadFeatureType.EXAM_PROJECT -> feature.resolveProjectPoints().start != null
                RoadFeatureType.NO_PARKING_ZONE -> feature.points.size >= 3
                else -> feature.points.size >= 2
            }
            if (valid) null else feature.clientId to if (feature.type == RoadFeatureType.EXAM_PROJECT) {
                "${feature.name}缺少开始点"
            } else {
                "${feature.name}的有效点数不足"
            }
        }?.let { return it }
        if (draft.displayOriginLatitude == null || draft.displayOriginLongitude == null) {
            return draft.features.firstOrNull { it.type == RoadFeatureType.GROUP }?.clientId to "线路显示原点尚未建立"
        }
        return null
    }

    /**
     * Returns a copy instead of assigning draft, so callers can chain further copy changes.
     * lastTrackSampleSequence is kept, so duplicates are still rejected after a pause.
     */
    private fun closeSegment(): RoadPlanDraft = draft.copy(
        segmentOpen = false,
        openSegmentSource = null,
        openSegmentSequence = null,
        openSegmentFixType = null,
        openSegmentUsage = null,
    )

    /**
     * A null openSegmentSequence never matches, so after closeSegment the next appended point
     * always gets a new segment number.
     */
    private fun openSegmentMatches(
        draftToCheck: RoadPlanDraft,
        sample: AcceptedLocationSample,
        trackSegmentSequence: Long,
    ): Boolean =
        draftToCheck.openSegmentSource == sample.serviceSource &&
            draftToCheck.openSegmentSequence != null &&
            draftToCheck.openSegmentSequence == trackSegmentSequence

    /**
     * Rejects CONFLICT, a blocked remote save, COMPLETED and COMPLETING. Other intents, such as
     * PAUSED, RUNNING and EDITING, pass.
     */
    private fun checkWritable() {
        if (draft.intent == RoadCollectionIntent.CONFLICT || draft.remoteSaveBlocked) {
            throw IllegalStateException("线路存在版本冲突")
        }
        if (draft.intent == RoadCollectionIntent.COMPLETED) throw IllegalStateException("线路已完成")
        if (draft.intent == RoadCollectionIntent.COMPLETING) throw IllegalStateException("线路正在完成")
    }
}
