/*
 * Keeps one road-collection envelope and moves it through its phases (configuring, running,
 * paused, ended-editable, and the frozen phases) while location selections add track points. Each
 * mutator checks the phase and its inputs, builds a changed copy of the envelope and passes it to
 * commit, which stamps updatedAtMs, revalidates the copy and returns it in a Km3MutationResult
 * with a user message. While running, onSelection turns each matching sample into a track point,
 * opens road sections when a road config is pending, extends or starts lane observations, binds
 * waiting markers and looks for a lane-change candidate. The top-level functions build frozen
 * snapshots and supplement envelopes, create right-lane transitions, strip marker references from
 * annotations and re-split lane facts when a section boundary moves.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.location.AcceptedLocationSample
import cn.elrozo.coach.location.LocationSampleQuality
import cn.elrozo.coach.location.LocationSampleSource
import cn.elrozo.coach.location.LocationSampleUsage
import cn.elrozo.coach.location.LocationSelectionSnapshot
import java.util.UUID
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * The envelope is immutable and is replaced, not edited. Apart from restore, every change goes
 * through commit, so a rejected input or a failed validation throws before the stored envelope
 * changes.
 */
class Km3Collector(initial:Km3CollectionEnvelope){
    /**
     * Validated on construction; the private setter means only this class replaces it.
     */
    var envelope=initial.requireValidLocalEnvelope();private set
    /**
     * Replaces the state as given, with no phase check, and leaves updatedAtMs as stored because
     * it bypasses commit.
     */
    fun restore(previous:Km3CollectionEnvelope){envelope=previous.requireValidLocalEnvelope()}
    /**
     * Allowed in any phase. require returns Unit, and let then runs commit, so the result is a
     * Km3MutationResult. The range is inclusive: 100 and 1000 pass, 99 or 1001 throw
     * IllegalArgumentException.
     */
    fun setReactionDelay(delayMs:Long,nowMs:Long)=require(delayMs in 100..1000){"反应延时必须为 100..1000ms"}.let{commit(envelope.copy(reactionDelayMs=delayMs),nowMs,"反应补偿已设为 ${delayMs}ms")}
    /**
     * Only CONFIGURING or PAUSED may start. The failure message is chosen from the phase, so an
     * ended session and a frozen one give different reasons.
     */
    fun start(nowMs:Long):Km3MutationResult{require(envelope.phase==Km3CollectionPhase.CONFIGURING||envelope.phase==Km3CollectionPhase.PAUSED){when(envelope.phase){Km3CollectionPhase.ENDED_EDITABLE->"本会话已经结束，只能创建补充采集";Km3CollectionPhase.FINALIZED,Km3CollectionPhase.READY_TO_SUBMIT->"冻结版本不能继续采集";else->"当前状态不能开始采集"}}
        // sourceLocked is set from the first start. A resume with existing points sets
        // breakBeforeNextPoint, so the next point opens a new segment. Clearing
        // activeObservationId makes onSelection start a new lane observation. The message is
        // chosen from the pre-copy phase.
        return commit(envelope.copy(phase=Km3CollectionPhase.RUNNING,sourceLocked=true,activeObservationId=null,breakBeforeNextPoint=envelope.trackPoints.isNotEmpty()),nowMs,if(envelope.phase==Km3CollectionPhase.CONFIGURING)"采集已开始，${envelope.sourceMode.name} 来源已锁定" else "采集已继续")}
    /**
     * Outside RUNNING, the envelope comes back unchanged without commit, so updatedAtMs is not
     * bumped. The pause also forces a segment break for the next point.
     */
    fun pause(nowMs:Long,message:String="采集已暂停")=if(envelope.phase!=Km3CollectionPhase.RUNNING)Km3MutationResult(envelope,message)else commit(envelope.copy(phase=Km3CollectionPhase.PAUSED,activeObservationId=null,breakBeforeNextPoint=true),nowMs,message)

    fun updateRoadConfig(laneCount:Int,laneWidthMeters:Double,laneIndex:Int,nowMs:Long):Km3MutationResult{
        require(envelope.phase==Km3CollectionPhase.CONFIGURING||envelope.phase==Km3CollectionPhase.PAUSED){"车道数和宽度只能在开始前或暂停后修改"}
        // Validated before the config object is built, so invalid values never reach the envelope.
        validateKm3RoadConfig(laneCount,laneWidthMeters,laneIndex)
        val config=Km3RoadConfig(laneCount,laneWidthMeters,laneIndex)
        // Before start the config applies at once; after a pause it waits for the next accepted point
        val next=if(envelope.phase==Km3CollectionPhase.CONFIGURING) envelope.copy(activeRoadConfig=config,pendingRoadConfig=null,activeObservationId=null) else envelope.copy(pendingRoadConfig=config,activeObservationId=null)
        // The message follows the same phase choice as the copy above.
        return commit(next,nowMs,if(envelope.phase==Km3CollectionPhase.CONFIGURING)"初始道路参数已更新"else "道路参数将在继续后的第一个有效点生效")
    }

    /**
     * Width and lane come from the pending config if one exists, else from the active one. The
     * lane is only lowered: lane 3 with a new count of 2 becomes lane 2, and lane 2 with a new
     * count of 4 stays lane 2.
     */
    fun updateLaneCount(laneCount:Int,nowMs:Long)=updateRoadConfig(laneCount,(envelope.pendingRoadConfig?:envelope.activeRoadConfig).laneWidthMeters,(envelope.pendingRoadConfig?:envelope.activeRoadConfig).currentLaneIndex.coerceAtMost(laneCount),nowMs)
    /**
     * Unlike updateRoadConfig, this also works while RUNNING. A pending config gets the correction
     * so that it carries over when the pending config becomes active at the next accepted point.
     */
    fun correctCurrentLane(laneIndex:Int,nowMs:Long)=run{require(envelope.phase==Km3CollectionPhase.CONFIGURING||envelope.phase==Km3CollectionPhase.RUNNING||envelope.phase==Km3CollectionPhase.PAUSED){"当前状态不能纠正车道"}
        // The lane is checked against the lane count of the config being edited, not the active
        // one.
        val base=envelope.pendingRoadConfig?:envelope.activeRoadConfig;require(laneIndex in 1..base.laneCount){"车道必须位于 1..${base.laneCount}"}
        val config=base.copy(currentLaneIndex=laneIndex)
        var next=if(envelope.pendingRoadConfig!=null)envelope.copy(pendingRoadConfig=config)else envelope.copy(activeRoadConfig=config)
        val current=envelope.trackPoints.lastOrNull()
        val section=envelope.currentSectionId
        // A manual observation is only opened when a section and a last point exist. It starts and
        // ends at the last point and becomes the active observation, so the following points in
        // onSelection extend it. The earlier observation is simply no longer extended.
        if(envelope.phase==Km3CollectionPhase.RUNNING&&current!=null&&section!=null){
            val ref=Km3TrackRef(envelope.collectionId,current.sequence)
            val observation=Km3LaneObservation(newKm3Id(),section,laneIndex,ref,ref,Km3LaneObservationSource.MANUAL,Km3CandidateConfidence.HIGH)
            next=next.copy(laneObservations=next.laneObservations+observation,activeObservationId=observation.observationId)
        }
        commit(next,nowMs,"当前车道已纠正为 $laneIndex")}

    fun onSelection(selection:LocationSelectionSnapshot,nowMs:Long):Km3MutationResult{
        // Ignored without commit when not RUNNING, so updatedAtMs does not move.
        if(envelope.phase!=Km3CollectionPhase.RUNNING)return Km3MutationResult(envelope,"")
        // A missing sample ends the current observation and, if points exist, forces a segment
        // break. It still commits, which bumps updatedAtMs.
        val sample=selection.currentSample?:return commit(envelope.copy(activeObservationId=null,breakBeforeNextPoint=envelope.trackPoints.isNotEmpty()),nowMs,"")
        // A sample from the other source (GPS against RTK) is handled like a missing sample.
        if(!sample.matches(envelope.sourceMode))return commit(envelope.copy(activeObservationId=null,breakBeforeNextPoint=envelope.trackPoints.isNotEmpty()),nowMs,"")
        // A repeat of the last plugin track sequence is dropped without commit. For example, a
        // last value of 41 with a selection of 41 is dropped.
        if(envelope.lastPluginTrackSequence!=null&&selection.trackSampleSequence==envelope.lastPluginTrackSequence)return Km3MutationResult(envelope,"")
        // A skipped sample or a new plugin segment starts a new track segment
        val sequenceGap=envelope.lastPluginTrackSequence?.let{selection.trackSampleSequence!=it+1}==true||envelope.lastPluginSegmentSequence?.let{selection.trackSegmentSequence!=it}==true
        val segmentBreak=envelope.breakBeforeNextPoint||sequenceGap
        // The first point is always segment 0, even when a break is flagged. After that a break
        // increments the segment, e.g. 2 becomes 3.
        val segment=if(envelope.trackPoints.isEmpty())0 else if(segmentBreak)envelope.currentSegment+1 else envelope.currentSegment
        // nextTrackSequence is the point's sequence, and it is incremented in the copy below, so
        // sequences rise by 1 for each appended point.
        val point=sample.toKm3TrackPoint(envelope.nextTrackSequence,segment)
        var activeConfig=envelope.activeRoadConfig
        var pending=envelope.pendingRoadConfig
        var sections=envelope.roadSections
        var sectionId=envelope.currentSectionId
        var observations=envelope.laneObservations
        var activeObservation=envelope.activeObservationId
        // A new road section starts at this point when none exists yet or when a pause left a
        // pending config. The pending config then becomes active, and the active observation is
        // dropped so a new one opens in that section.
        if(sectionId==null||pending!=null){
            val oldBoundary=Km3TrackRef(envelope.collectionId,point.sequence)
            val section=Km3RoadSection(newKm3Id(),oldBoundary,(pending?:activeConfig).laneCount,(pending?:activeConfig).laneWidthMeters)
            sections=sections+section;sectionId=section.roadSectionId;activeConfig=pending?:activeConfig;pending=null;activeObservation=null
        }
        val nextRef=Km3TrackRef(envelope.collectionId,point.sequence)
        // A new observation opens when none is active or the segment broke, so an observation
        // never spans two segments. Otherwise only the endRef of the active one moves to this
        // point.
        if(activeObservation==null||segmentBreak){
            // requireNotNull cannot fail here, because the block above set sectionId whenever it
            // was null.
            val observation=Km3LaneObservation(newKm3Id(),requireNotNull(sectionId),activeConfig.currentLaneIndex,nextRef,nextRef,Km3LaneObservationSource.MANUAL,Km3CandidateConfidence.HIGH)
            observations=observations+observation;activeObservation=observation.observationId
        }else{
            observations=observations.map{if(it.observationId==activeObservation)it.copy(endRef=nextRef)else it}
        }
        // The plugin sequences are recorded here for the next gap and duplicate checks, and
        // breakBeforeNextPoint is cleared because the break has now been used.
        var next=envelope.copy(trackPoints=envelope.trackPoints+point,nextTrackSequence=envelope.nextTrackSequence+1,roadSections=sections,laneObservations=observations,activeRoadConfig=activeConfig,pendingRoadConfig=pending,currentSectionId=sectionId,activeObservationId=activeObservation,currentSegment=segment,breakBeforeNextPoint=false,lastPluginTrackSequence=selection.trackSampleSequence,lastPluginSegmentSequence=selection.trackSegmentSequence)
        // Binding runs after the point is in the envelope, so markers waiting for a qualifying
        // point can attach to this one.
        next=bindPendingMarkers(next,point)
        // Detection sees the envelope with the new point included.
        val candidate=detectLaneCandidate(next)
        if(candidate!=null)next=next.copy(laneChangeCandidates=next.laneChangeCandidates+candidate)
        // Only onSelection passes pointAppended = true.
        return commit(next,nowMs,"",true)
    }

    fun markFieldPoint(selection:LocationSelectionSnapshot,pressElapsedRealtimeNanos:Long,pressTimeMs:Long,nowMs:Long):Km3MutationResult{
        require(envelope.phase==Km3CollectionPhase.RUNNING){"只允许在采集中打点"}
        // Used only to give an unbound marker a quality, and only when it matches the locked
        // source.
        val currentSample=selection.currentSample?.takeIf{it.matches(envelope.sourceMode)}
        // Shift the press back by the reaction delay and bind to the closest project point within 2 s
        val target=pressElapsedRealtimeNanos-envelope.reactionDelayMs*1_000_000L
        // Only TRACK_AND_PROJECT points within 2 s of the target count. minByOrNull keeps the
        // first of equally near points. With the target above, a point at 9_650_000_000 (50 ms
        // off) beats one at 9_800_000_000 (100 ms off).
        val bound=envelope.trackPoints.asSequence().filter{it.usage==Km3TrackUsage.TRACK_AND_PROJECT}.filter{abs(it.elapsedRealtimeNanos-target)<=MARKER_BIND_WINDOW_NANOS}.minByOrNull{abs(it.elapsedRealtimeNanos-target)}
        // An unbound marker keeps trackRef null and its target time, so bindPendingMarkers can
        // bind it when a qualifying point arrives later. The road context is taken from the active
        // config, not the pending one.
        val marker=Km3Marker(newKm3Id(),envelope.nextMarkerOrdinal,Km3MarkerOrigin.FIELD_BUTTON,nowMs,pressTimeMs,target,bound?.let{Km3TrackRef(envelope.collectionId,it.sequence)},envelope.sourceMode,bound?.quality?:currentSample?.toKm3Quality(),Km3MarkerRoadContext(envelope.currentSectionId,envelope.activeRoadConfig.laneCount,envelope.activeRoadConfig.laneWidthMeters,envelope.activeRoadConfig.currentLaneIndex))
        // Ordinals rise by one for each marker created, whether from the field button or from the
        // editor.
        return commit(envelope.copy(nextMarkerOrdinal=envelope.nextMarkerOrdinal+1,markers=envelope.markers+marker),nowMs,"点位${marker.ordinal}${if(marker.trackRef==null)"已保存，等待合格轨迹绑定" else "已保存"}")
    }

    /**
     * Allowed only while PAUSED or ENDED_EDITABLE, and only on a TRACK_AND_PROJECT point of this
     * collection. The marker gets its trackRef at once, so bindPendingMarkers leaves it alone.
     */
    fun addEditorMarker(trackRef:Km3TrackRef,nowMs:Long):Km3MutationResult{requireEditable();val point=requireOwnProjectPoint(trackRef);val marker=Km3Marker(newKm3Id(),envelope.nextMarkerOrdinal,Km3MarkerOrigin.EDITOR,nowMs,trackRef=trackRef,quality=point.quality);return commit(envelope.copy(nextMarkerOrdinal=envelope.nextMarkerOrdinal+1,markers=envelope.markers+marker),nowMs,"已沿轨迹补建点位${marker.ordinal}")}
    /**
     * Overwrites any earlier binding, and the quality is replaced with the quality of the new
     * point. The point is checked before the marker's existence.
     */
    fun bindMarker(markerId:String,trackRef:Km3TrackRef,nowMs:Long):Km3MutationResult{requireEditable();val point=requireOwnProjectPoint(trackRef);require(envelope.markers.any{it.markerId==markerId}){"点位不存在"};return commit(envelope.copy(markers=envelope.markers.map{if(it.markerId==markerId)it.copy(trackRef=trackRef,quality=point.quality)else it}),nowMs,"点位已绑定到轨迹 #${trackRef.sequence}")}
    /**
     * Annotation references go through withoutMarker: lane transitions using the marker are
     * removed and anchors on it become null. Null annotations stay null.
     */
    fun deleteMarker(markerId:String,nowMs:Long):Km3MutationResult{requireEditable();require(envelope.markers.any{it.markerId==markerId}){"点位不存在"};val annotations=envelope.annotations?.withoutMarker(markerId);return commit(envelope.copy(markers=envelope.markers.filterNot{it.markerId==markerId},annotations=annotations),nowMs,"点位已删除；相关项目引用已解除")}
    /**
     * The marker itself is kept. With null annotations, requireNotNull throws
     * IllegalArgumentException.
     */
    fun clearMarkerReferences(markerId:String,nowMs:Long):Km3MutationResult{requireRootEditable();return commit(envelope.copy(annotations=requireNotNull(envelope.annotations).withoutMarker(markerId)),nowMs,"相关项目引用已解除")}
    /**
     * The whole annotations object is replaced. Any checks on its content are left to the
     * validation in commit.
     */
    fun setAnnotations(annotations:Km3Annotations,nowMs:Long,message:String):Km3MutationResult{requireRootEditable();return commit(envelope.copy(annotations=annotations),nowMs,message)}
    /**
     * Annotation edits need the root collection in ENDED_EDITABLE (requireRootEditable) and
     * existing annotations.
     */
    fun addProject(kind:Km3ProjectKind,template:Km3ProjectTemplateSnapshot,nowMs:Long):Km3MutationResult{requireRootEditable();require(template.name.isNotBlank()){"项目名称不能为空"};val annotations=requireNotNull(envelope.annotations);val item=Km3ProjectAnnotation(newKm3Id(),kind,template);return commit(envelope.copy(annotations=annotations.copy(projects=annotations.projects+item)),nowMs,"已添加${kind.displayName}，请设置边界")}
    fun removeProject(projectId:String,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);require(annotations.projects.any{it.projectId==projectId}){"项目不存在"};return commit(envelope.copy(annotations=annotations.copy(projects=annotations.projects.filterNot{it.projectId==projectId})),nowMs,"项目已删除")}
    /**
     * A null anchor clears that role. The when covers every Km3AnnotationRole, so adding a role
     * needs a branch here.
     */
    fun setProjectAnchor(projectId:String,role:Km3AnnotationRole,anchor:Km3AnnotationAnchor?,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);require(annotations.projects.any{it.projectId==projectId}){"项目不存在"};val updated=annotations.projects.map{if(it.projectId!=projectId)it else when(role){Km3AnnotationRole.START->it.copy(startAnchor=anchor);Km3AnnotationRole.END->it.copy(endAnchor=anchor);Km3AnnotationRole.STOP_LINE->it.copy(stopLineAnchor=anchor);Km3AnnotationRole.ENTRY_CANDIDATE->it.copy(entryCandidateAnchor=anchor);Km3AnnotationRole.PARKING_START->it.copy(parkingStartAnchor=anchor);Km3AnnotationRole.PARKING_END->it.copy(parkingEndAnchor=anchor)}};return commit(envelope.copy(annotations=annotations.copy(projects=updated)),nowMs,"项目边界已更新")}
    /**
     * Toggles membership: a present id is removed and an absent id is added. An unknown projectId
     * leaves all projects unchanged but still commits.
     */
    fun toggleProjectCandidate(projectId:String,candidateId:String,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);val projects=annotations.projects.map{if(it.projectId!=projectId)it else it.copy(laneChangeCandidateIds=if(candidateId in it.laneChangeCandidateIds)it.laneChangeCandidateIds-candidateId else it.laneChangeCandidateIds+candidateId)};return commit(envelope.copy(annotations=annotations.copy(projects=projects)),nowMs,"变道候选关联已更新")}
    fun addCrosswalk(nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);return commit(envelope.copy(annotations=annotations.copy(crosswalks=annotations.crosswalks+Km3CrosswalkAnnotation(newKm3Id()))),nowMs,"已添加独立斑马线")}
    fun setCrosswalkAnchor(crosswalkId:String,start:Boolean,anchor:Km3AnnotationAnchor?,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);require(annotations.crosswalks.any{it.crosswalkId==crosswalkId}){"斑马线不存在"};val updated=annotations.crosswalks.map{if(it.crosswalkId!=crosswalkId)it else if(start)it.copy(startAnchor=anchor)else it.copy(endAnchor=anchor)};return commit(envelope.copy(annotations=annotations.copy(crosswalks=updated)),nowMs,"斑马线边界已更新")}
    /**
     * Unlike setCrosswalkAnchor, an unknown id is not rejected, and the unchanged list is
     * committed.
     */
    fun removeCrosswalk(crosswalkId:String,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);return commit(envelope.copy(annotations=annotations.copy(crosswalks=annotations.crosswalks.filterNot{it.crosswalkId==crosswalkId})),nowMs,"斑马线已删除")}
    /**
     * laneTransitions may be null, and orEmpty treats null as empty, so the first addition creates
     * the list. A duplicate transitionId is rejected.
     */
    fun addLaneTransition(transition:Km3LaneTransition,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);require(annotations.laneTransitions.orEmpty().none{it.transitionId==transition.transitionId}){"车道渐变 ID 重复"};return commit(envelope.copy(annotations=annotations.copy(laneTransitions=annotations.laneTransitions.orEmpty()+transition)),nowMs,"已添加${transition.kind.displayName}区间")}
    fun removeLaneTransition(transitionId:String,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);require(annotations.laneTransitions.orEmpty().any{it.transitionId==transitionId}){"车道渐变不存在"};return commit(envelope.copy(annotations=annotations.copy(laneTransitions=annotations.laneTransitions.orEmpty().filterNot{it.transitionId==transitionId})),nowMs,"车道渐变已删除")}

    /**
     * Requires at least one track point; with none it throws IllegalStateException. A pending
     * config is dropped, and routeEndRef points at the last point.
     */
    fun endRoute(nowMs:Long):Km3MutationResult{
        require(envelope.phase==Km3CollectionPhase.RUNNING||envelope.phase==Km3CollectionPhase.PAUSED){"当前状态不能结束采集"}
        val current=envelope.trackPoints.lastOrNull()?:throw IllegalStateException("尚无有效轨迹点")
        return commit(envelope.copy(phase=Km3CollectionPhase.ENDED_EDITABLE,pendingRoadConfig=null,activeObservationId=null,routeEndRef=Km3TrackRef(envelope.collectionId,current.sequence),breakBeforeNextPoint=true),nowMs,"采集已结束，轨迹停止追加并进入定型编辑")
    }

    /**
     * Lane index 1 is passed only to satisfy validateKm3RoadConfig. Existing lane observations are
     * not checked against the new count here.
     */
    fun correctRoadSection(roadSectionId:String,laneCount:Int,laneWidthMeters:Double,nowMs:Long):Km3MutationResult{requireEditable();require(envelope.roadSections.any{it.roadSectionId==roadSectionId}){"道路断面不存在"};validateKm3RoadConfig(laneCount,laneWidthMeters,1)
        val next=envelope.copy(roadSections=envelope.roadSections.map{if(it.roadSectionId==roadSectionId)it.copy(laneCount=laneCount,laneWidthMeters=laneWidthMeters)else it})
        return commit(next,nowMs,"道路断面参数已修正；越界车道观察会阻止冻结，需继续修正")
    }
    fun correctLaneObservation(observationId:String,laneIndex:Int,startRef:Km3TrackRef,endRef:Km3TrackRef,nowMs:Long):Km3MutationResult{
        requireEditable()
        // Both ends must be points of this collection, and start may equal end, which gives a
        // single-point observation.
        val start=requireOwnTrackPoint(startRef);val end=requireOwnTrackPoint(endRef)
        require(startRef.sequence<=endRef.sequence){"车道观察起点不能晚于终点"}
        require(start.segment==end.segment){"车道观察不能跨越轨迹分段"}
        val sections=envelope.roadSections.sortedBy{it.startRef.sequence}
        // Sections are sorted first because sectionAtSequence picks the last section starting at
        // or before a sequence.
        val startSection=sectionAtSequence(sections,startRef.sequence);val endSection=sectionAtSequence(sections,endRef.sequence)
        require(startSection.roadSectionId==endSection.roadSectionId){"车道观察不能跨越道路断面"}
        require(laneIndex in 1..startSection.laneCount){"车道必须位于该断面的 1..${startSection.laneCount}"}
        require(envelope.laneObservations.any{it.observationId==observationId}){"车道观察不存在"}
        // roadSectionId is reassigned to the section containing the new range, which may differ
        // from the old one.
        return commit(envelope.copy(laneObservations=envelope.laneObservations.map{ if(it.observationId==observationId)it.copy(roadSectionId=startSection.roadSectionId,laneIndex=laneIndex,startRef=startRef,endRef=endRef)else it}),nowMs,"车道观察已修正")
    }
    /**
     * Moves only a section's start. The observations and candidates are then rebuilt against the
     * new boundaries in one commit, and if the rebuild throws, nothing changes.
     */
    fun moveRoadSectionStart(roadSectionId:String,newStart:Km3TrackRef,nowMs:Long):Km3MutationResult{
        requireEditable();requireOwnTrackPoint(newStart)
        val sections=envelope.roadSections.sortedBy{it.startRef.sequence}
        val index=sections.indexOfFirst{it.roadSectionId==roadSectionId}
        // The first section and an unknown id (index -1) both fail here.
        require(index>0){"首个道路断面不能移动起点"}
        val previous=sections[index-1];val next=sections.getOrNull(index+1)
        // The new start must lie strictly between the neighbouring starts. With a previous start
        // at 10 and a next one at 50, only 11..49 are accepted.
        require(newStart.sequence>previous.startRef.sequence){"断面起点必须晚于上一断面"}
        require(next==null||newStart.sequence<next.startRef.sequence){"断面起点必须早于下一断面"}
        val changed=sections.map{if(it.roadSectionId==roadSectionId)it.copy(startRef=newStart)else it}.sortedBy{it.startRef.sequence}
        val rewritten=reframeRoadFacts(envelope,changed)
        return commit(envelope.copy(roadSections=changed,laneObservations=rewritten.observations,laneChangeCandidates=rewritten.candidates),nowMs,"道路断面边界已移动；受影响的车道观察已按新边界拆分或归属")
    }
    /**
     * Confirming adds a CONFIRMED_CANDIDATE observation over the candidate's span, with its target
     * lane and confidence. Rejecting only changes the status.
     */
    fun resolveCandidate(candidateId:String,confirmed:Boolean,nowMs:Long):Km3MutationResult{requireEditable();val candidate=envelope.laneChangeCandidates.firstOrNull{it.candidateId==candidateId}?:throw IllegalStateException("变道候选不存在");val status=if(confirmed)Km3LaneCandidateStatus.CONFIRMED else Km3LaneCandidateStatus.REJECTED
        val observations=if(confirmed)envelope.laneObservations+Km3LaneObservation(newKm3Id(),candidate.roadSectionId,candidate.toLaneIndex,candidate.startRef,candidate.endRef,Km3LaneObservationSource.CONFIRMED_CANDIDATE,candidate.confidence)else envelope.laneObservations
        return commit(envelope.copy(laneObservations=observations,laneChangeCandidates=envelope.laneChangeCandidates.map{if(it.candidateId==candidateId)it.copy(status=status)else it}),nowMs,if(confirmed)"变道候选已确认"else "变道候选已拒绝")}
    /**
     * Only the root collection, and only from FINALIZED or READY_TO_SUBMIT. The phase goes back to
     * ENDED_EDITABLE on this same envelope.
     */
    fun deriveEditable(nowMs:Long):Km3MutationResult{
        require(envelope.collectionId==envelope.rootCollectionId){"只能从根采集派生编辑版本"}
        require(envelope.phase==Km3CollectionPhase.FINALIZED||envelope.phase==Km3CollectionPhase.READY_TO_SUBMIT){"当前版本无需派生"}
        return commit(envelope.copy(phase=Km3CollectionPhase.ENDED_EDITABLE),nowMs,"已从最新冻结快照派生新的工作版本；旧快照保持不变")
    }

    /**
     * Track edits are allowed while paused as well as after the end.
     */
    private fun requireEditable(){require(envelope.phase==Km3CollectionPhase.PAUSED||envelope.phase==Km3CollectionPhase.ENDED_EDITABLE){"仅暂停或已结束可编辑状态允许此操作"}}
    private fun requireRootEditable(){require(envelope.collectionId==envelope.rootCollectionId){"annotations 只允许保存在根采集"};require(envelope.phase==Km3CollectionPhase.ENDED_EDITABLE){"请先结束采集再定型编辑"}}
    /**
     * A foreign ref throws IllegalArgumentException and a missing point throws
     * IllegalStateException.
     */
    private fun requireOwnTrackPoint(ref:Km3TrackRef):Km3TrackPoint{require(ref.collectionId==envelope.collectionId){"轨迹引用不属于当前会话"};return envelope.trackPoints.firstOrNull{it.sequence==ref.sequence}?:throw IllegalStateException("轨迹点不存在")}
    private fun requireOwnProjectPoint(ref:Km3TrackRef):Km3TrackPoint{val point=requireOwnTrackPoint(ref);require(point.usage==Km3TrackUsage.TRACK_AND_PROJECT){"只能绑定合格主轨迹点"};return point}
    private fun commit(next:Km3CollectionEnvelope,nowMs:Long,message:String,pointAppended:Boolean=false):Km3MutationResult{
        // updatedAtMs never moves backwards: a stored 5000 with nowMs 4000 stays 5000. Validation
        // runs before the assignment, so a failing envelope is never stored.
        envelope=next.copy(updatedAtMs=maxOf(next.updatedAtMs,nowMs)).requireValidLocalEnvelope()
        return Km3MutationResult(envelope,message,pointAppended)
    }
}

private const val CANDIDATE_MAX_TURN_DEGREES = 20.0
/**
 * 1 s in nanoseconds: the shortest time the stable tail of a lane-change window may span.
 */
private const val CANDIDATE_MIN_DURATION_NANOS = 1_000_000_000L
/**
 * The number of final window points that must sit steadily off the initial heading line.
 */
private const val CANDIDATE_STABLE_POINTS = 5
/**
 * The number of recent same-segment points a lane-change check needs before it runs.
 */
private const val CANDIDATE_WINDOW_POINTS = 15
/**
 * 2 s in nanoseconds, shared by markFieldPoint and bindPendingMarkers.
 */
private const val MARKER_BIND_WINDOW_NANOS = 2_000_000_000L

/**
 * The raw collections come from the entries in group; only the annotations come from root.
 * Envelopes from other roots are dropped.
 */
fun buildKm3Snapshot(
    root: Km3CollectionEnvelope,
    group: List<Km3CollectionEnvelope>,
    snapshotVersion: Int,
): Km3CollectionSnapshot {
    require(root.collectionId == root.rootCollectionId) { "冻结载体必须是根采集" }
    // false sorts before true, so the root comes first and the supplements follow in collectionId
    // string order.
    val collections = group
        .filter { it.rootCollectionId == root.rootCollectionId }
        .sortedWith(compareBy({ it.collectionId != root.rootCollectionId }, { it.collectionId }))
    // Fails when group lacks the root's own envelope, even though root is passed separately.
    require(collections.firstOrNull()?.collectionId == root.collectionId) { "采集组缺少根会话" }
    return Km3CollectionSnapshot(
        rootCollectionId = root.rootCollectionId,
        snapshotVersion = snapshotVersion,
        rawCollections = collections.map { it.toRawCollection() },
        annotations = requireNotNull(root.annotations),
    )
}

/**
 * The supplement shares the root's name, fieldId and rootCollectionId, and records its parent,
 * which must have ended. Its source and road config are new.
 */
fun newKm3SupplementEnvelope(
    root: Km3CollectionEnvelope,
    parent: Km3CollectionEnvelope,
    sourceMode: Km3SourceMode,
    roadConfig: Km3RoadConfig,
    nowMs: Long,
): Km3CollectionEnvelope {
    require(root.collectionId == root.rootCollectionId) { "补充采集必须关联根会话" }
    require(parent.rootCollectionId == root.rootCollectionId) { "父采集不属于同一根线路" }
    require(parent.phase == Km3CollectionPhase.ENDED_EDITABLE) { "父采集必须已经结束" }
    return newKm3CollectionEnvelope(
        name = root.name,
        nowMs = nowMs,
        fieldId = root.fieldId,
        sourceMode = sourceMode,
        laneCount = roadConfig.laneCount,
        laneWidthMeters = roadConfig.laneWidthMeters,
        laneIndex = roadConfig.currentLaneIndex,
        parentCollectionId = parent.collectionId,
        rootCollectionId = root.rootCollectionId,
    )
}

/**
 * Builds but does not store the transition; addLaneTransition stores it. Both markers must be
 * bound to TRACK_AND_PROJECT points in one segment of this collection, and the next section must
 * begin after the start point and no later than one past the end point.
 */
fun createKm3RightLaneTransition(
    collection: Km3CollectionEnvelope,
    startMarkerId: String,
    endMarkerId: String,
    transitionId: String = UUID.randomUUID().toString(),
): Km3LaneTransition {
    requireKm3Uuid(transitionId)
    val start = collection.markers.firstOrNull { it.markerId == startMarkerId } ?: error("渐变起点不存在")
    val end = collection.markers.firstOrNull { it.markerId == endMarkerId } ?: error("渐变终点不存在")
    val startRef = requireNotNull(start.trackRef) { "渐变起点尚未绑定轨迹" }
    val endRef = requireNotNull(end.trackRef) { "渐变终点尚未绑定轨迹" }
    require(startRef.collectionId == collection.collectionId && endRef.collectionId == collection.collectionId) {
        "渐变点位不属于当前采集会话"
    }
    // Start and end on the same point are rejected.
    require(startRef.sequence < endRef.sequence) { "渐变终点必须晚于起点" }
    val startPoint = collection.trackPoints.firstOrNull { it.sequence == startRef.sequence } ?: error("渐变起点轨迹不存在")
    val endPoint = collection.trackPoints.firstOrNull { it.sequence == endRef.sequence } ?: error("渐变终点轨迹不存在")
    require(startPoint.segment == endPoint.segment) { "车道渐变不能跨轨迹分段" }
    require(startPoint.usage == Km3TrackUsage.TRACK_AND_PROJECT && endPoint.usage == Km3TrackUsage.TRACK_AND_PROJECT) {
        "车道渐变只能使用合格主轨迹点"
    }
    val sections = collection.roadSections.sortedBy { it.startRef.sequence }
    // The section containing the start point. It fails when the start lies before every section.
    val startIndex = sections.indexOfLast { it.startRef.sequence <= startRef.sequence }
    require(startIndex >= 0) { "渐变起点前没有道路断面" }
    val before = sections[startIndex]
    val after = sections.getOrNull(startIndex + 1) ?: error("请先把渐变后的车道数设置为下一道路断面")
    // Guards the end + 1 against overflow at Long.MAX_VALUE.
    val terminalNext =
        if (endRef.sequence == Long.MAX_VALUE) Long.MAX_VALUE else endRef.sequence + 1L
    // With a start at 100 and an end at 120, the next section must start at 101..121.
    require(after.startRef.sequence > startRef.sequence && after.startRef.sequence <= terminalNext) {
        "下一道路断面边界必须位于渐变起点之后、终点处或终点后的首个轨迹点"
    }
    // Widths count as equal within 1e-6 m.
    require(abs(before.laneWidthMeters - after.laneWidthMeters) <= 1e-6) { "车道渐变前后车道宽必须一致" }
    // Only adjacent sections that differ by exactly one lane are accepted: +1 gives
    // RIGHT_LANE_ADDED and -1 gives RIGHT_LANE_REMOVED.
    val kind = when (after.laneCount - before.laneCount) {
        -1 -> Km3LaneTransitionKind.RIGHT_LANE_REMOVED
        1 -> Km3LaneTransitionKind.RIGHT_LANE_ADDED
        else -> error("右侧车道渐变只支持相邻道路断面增加或减少 1 条车道")
    }
    return Km3LaneTransition(
        transitionId = transitionId,
        collectionId = collection.collectionId,
        kind = kind,
        startMarkerId = startMarkerId,
        endMarkerId = endMarkerId,
        fromRoadSectionId = before.roadSectionId,
        toRoadSectionId = after.roadSectionId,
    )
}

/**
 * Lists human-readable labels for each annotation slot that uses the marker. Transitions and
 * crosswalks are numbered from 1 in list order, and projects are labelled by template name plus
 * role.
 */
fun Km3CollectionEnvelope.affectedMarkerReferences(markerId: String): List<String> = buildList {
    annotations?.laneTransitions.orEmpty().forEachIndexed { index, transition ->
        if (transition.startMarkerId == markerId) add("车道渐变${index + 1}·起点")
        if (transition.endMarkerId == markerId) add("车道渐变${index + 1}·终点")
    }
    annotations?.projects.orEmpty().forEach { project ->
        project.anchorEntries()
            .filter { it.second?.markerId == markerId }
            .forEach { add("${project.templateSnapshot.name}·${it.first}") }
    }
    annotations?.crosswalks.orEmpty().forEachIndexed { index, crosswalk ->
        if (crosswalk.startAnchor?.markerId == markerId) add("斑马线${index + 1}·起点")
        if (crosswalk.endAnchor?.markerId == markerId) add("斑马线${index + 1}·终点")
    }
}

/**
 * Pairs each project anchor with its role label in a fixed order, so labels come out in that
 * order.
 */
private fun Km3ProjectAnnotation.anchorEntries(): List<Pair<String, Km3AnnotationAnchor?>> = listOf(
    "起点" to startAnchor,
    "终点" to endAnchor,
    "停止线" to stopLineAnchor,
    "候选入口" to entryCandidateAnchor,
    "停车开始" to parkingStartAnchor,
    "停车区域终点" to parkingEndAnchor,
)

/**
 * Unlike projects and crosswalks, which only lose the anchors, a lane transition that uses the
 * marker at either end is removed entirely.
 */
internal fun Km3Annotations.withoutMarker(markerId: String): Km3Annotations = copy(
    laneTransitions = laneTransitions.orEmpty().filterNot {
        it.startMarkerId == markerId || it.endMarkerId == markerId
    },
    projects = projects.map { project ->
        project.copy(
            startAnchor = project.startAnchor.withoutMarker(markerId),
            endAnchor = project.endAnchor.withoutMarker(markerId),
            stopLineAnchor = project.stopLineAnchor.withoutMarker(markerId),
            entryCandidateAnchor = project.entryCandidateAnchor.withoutMarker(markerId),
            parkingStartAnchor = project.parkingStartAnchor.withoutMarker(markerId),
            parkingEndAnchor = project.parkingEndAnchor.withoutMarker(markerId),
        )
    },
    crosswalks = crosswalks.map { crosswalk ->
        crosswalk.copy(
            startAnchor = crosswalk.startAnchor.withoutMarker(markerId),
            endAnchor = crosswalk.endAnchor.withoutMarker(markerId),
        )
    },
)

/**
 * Leaves null and other markers' anchors as they are.
 */
private fun Km3AnnotationAnchor?.withoutMarker(markerId: String): Km3AnnotationAnchor? =
    if (this?.markerId == markerId) null else this

/**
 * Only TRACK_AND_PROJECT points bind. Every unbound marker whose target lies within 2 s of this
 * point attaches to it. The first qualifying point to arrive wins, and later, nearer points are
 * not compared.
 */
internal fun bindPendingMarkers(
    envelope: Km3CollectionEnvelope,
    point: Km3TrackPoint
): Km3CollectionEnvelope {
    if (point.usage != Km3TrackUsage.TRACK_AND_PROJECT) return envelope
    val ref = Km3TrackRef(envelope.collectionId, point.sequence)
    return envelope.copy(
        markers = envelope.markers.map { marker ->
            val target = marker.targetElapsedRealtimeNanos
            if (marker.trackRef == null && target != null && abs(point.elapsedRealtimeNanos - target) <= MARKER_BIND_WINDOW_NANOS) {
                marker.copy(trackRef = ref, quality = point.quality)
            } else {
                marker
            }
        },
    )
}

/**
 * Looks for a lane change over the last 15 points of the current segment and section. The stable
 * last five must be at least 1 s long, sit well off the line of the initial heading, stay tight
 * and not jump, with the heading nearly unchanged. It returns null when any check fails.
 */
internal fun detectLaneCandidate(envelope: Km3CollectionEnvelope): Km3LaneChangeCandidate? {
    val sectionId = envelope.currentSectionId ?: return null
    val section = envelope.roadSections.firstOrNull { it.roadSectionId == sectionId } ?: return null
    val oldLane = envelope.activeRoadConfig.currentLaneIndex
    // Points from earlier segments are excluded before the window is cut to 15.
    val recentPoints = envelope.trackPoints.takeLastWhile { it.segment == envelope.currentSegment }.takeLast(CANDIDATE_WINDOW_POINTS)
    if (recentPoints.size < CANDIDATE_WINDOW_POINTS) return null
    // The whole window must lie in the current section.
    if (recentPoints.first().sequence < section.startRef.sequence) return null
    // No new candidate while a pending one ends inside this window, so one manoeuvre does not
    // yield several candidates.
    if (envelope.laneChangeCandidates.any { it.status == Km3LaneCandidateStatus.PENDING && it.endRef.sequence >= recentPoints.first().sequence }) return null
    val stable = recentPoints.takeLast(CANDIDATE_STABLE_POINTS)
    if (stable.last().elapsedRealtimeNanos - stable.first().elapsedRealtimeNanos < CANDIDATE_MIN_DURATION_NANOS) return null
    // Any point worse than 12 m rejects the window; a null accuracy counts as 0 and passes.
    if (recentPoints.any { (it.accuracyMeters ?: 0.0) > 12.0 }) return null
    val origin = recentPoints.first()
    // For 15 points, index 5 sets the initial heading from the origin.
    val movement = recentPoints[recentPoints.size / 3]
    val vector = projectWgs84ToLocalMeters(movement.latitude, movement.longitude, origin.latitude, origin.longitude)
    val distance = hypot(vector.x, vector.y)
    // Under 4 m of movement the heading is too short to use, and the division below stays away
    // from near-zero distances.
    if (distance < 4.0) return null
    val ux = vector.x / distance
    val uy = -(vector.y / distance)
    // Signed lateral offset of each point from the initial heading line.
    val lateralValues = recentPoints.map {
        val local = projectWgs84ToLocalMeters(it.latitude, it.longitude, origin.latitude, origin.longitude)
        // This is the cross product of the unit heading and the position. For a heading along +y
        // (ux 0, uy -1), a point at x = 3.5 gives -3.5.
        local.x * uy + local.y * ux
    }
    val tail = lateralValues.takeLast(CANDIDATE_STABLE_POINTS)
    // Every tail point must be at least 0.65 lane widths off the line, e.g. 2.275 m for 3.5 m
    // lanes.
    if (tail.any { abs(it) < section.laneWidthMeters * 0.65 }) return null
    val lateralSpread = tail.max() - tail.min()
    // The tail may spread at most 0.35 widths, e.g. 1.225 m.
    if (lateralSpread > section.laneWidthMeters * 0.35) return null
    // No step between consecutive points may exceed 0.55 widths, e.g. 1.925 m.
    if (lateralValues.zipWithNext().any { abs(it.second - it.first) > section.laneWidthMeters * 0.55 }) return null
    val heading = vectorBearing(recentPoints.first(), recentPoints[recentPoints.size / 3])
    val tailHeading = vectorBearing(stable.first(), stable.last())
    if (bearingDifference(heading, tailHeading) > CANDIDATE_MAX_TURN_DEGREES) return null
    // A positive mean offset picks oldLane - 1 and a negative one picks oldLane + 1. In the
    // example above, -3.5 moves from lane 2 to lane 3.
    val newLane = if (tail.average() > 0.0) oldLane - 1 else oldLane + 1
    // For example, moving from lane 1 toward 0 returns null.
    if (newLane !in 1..section.laneCount) return null
    val latest = recentPoints.last()
    // GPS mode is always LOW. RTK_FIX with an accuracy of 0.2 m or better is HIGH, and a null
    // accuracy counts as 1.0 and misses that test. Other RTK_FIX points and RTK_FLOAT are MEDIUM,
    // and anything else is LOW.
    val confidence = if (envelope.sourceMode == Km3SourceMode.GPS) {
        Km3CandidateConfidence.LOW
    } else if (latest.quality == Km3TrackQuality.RTK_FIX && (latest.accuracyMeters ?: 1.0) <= 0.2) {
        Km3CandidateConfidence.HIGH
    } else if (latest.quality == Km3TrackQuality.RTK_FIX || latest.quality == Km3TrackQuality.RTK_FLOAT) {
        Km3CandidateConfidence.MEDIUM
    } else {
        Km3CandidateConfidence.LOW
    }
    return Km3LaneChangeCandidate(
        candidateId = newKm3Id(),
        roadSectionId = sectionId,
        startRef = Km3TrackRef(envelope.collectionId, stable.first().sequence),
        endRef = Km3TrackRef(envelope.collectionId, stable.last().sequence),
        fromLaneIndex = oldLane,
        toLaneIndex = newLane,
        detectionSource = if (envelope.sourceMode == Km3SourceMode.RTK) Km3TrackSource.RTK else Km3TrackSource.GPS,
        confidence = confidence,
    )
}

/**
 * Expects sections sorted by start. With starts at 0, 40 and 90, sequence 40 falls in the second
 * section. A sequence before the first start throws.
 */
internal fun sectionAtSequence(sections: List<Km3RoadSection>, sequence: Long): Km3RoadSection =
    sections.lastOrNull { it.startRef.sequence <= sequence }
        ?: error("轨迹点 #$sequence 位于首个道路断面之前")

/**
 * Splits every lane observation where the segment changes, the sequences skip or the section
 * changes. The first piece keeps the original id and each later piece gets a new id. Candidates
 * are not split: each must fall in one section. Any lane outside its new section throws, so the
 * caller commits nothing.
 */
internal fun reframeRoadFacts(
    envelope: Km3CollectionEnvelope,
    sections: List<Km3RoadSection>,
): Km3ReframedRoadFacts {
    val pointBySequence = envelope.trackPoints.associateBy { it.sequence }
    val observations = envelope.laneObservations.flatMap { observation ->
        val points = envelope.trackPoints.asSequence()
            .filter { it.sequence in observation.startRef.sequence..observation.endRef.sequence }
            .sortedBy { it.sequence }
            .toList()
        // Both endpoints must exist as points; a range whose endpoint is missing is rejected.
        require(points.firstOrNull()?.sequence == observation.startRef.sequence &&
            points.lastOrNull()?.sequence == observation.endRef.sequence
        ) { "车道观察引用了不存在的轨迹端点" }
        val pieces = mutableListOf<MutableList<Km3TrackPoint>>()
        for (point in points) {
            val section = sectionAtSequence(sections, point.sequence)
            val last = pieces.lastOrNull()?.lastOrNull()
            val lastSection = last?.let { sectionAtSequence(sections, it.sequence) }
            // A new piece starts at the first point and at any break. For example, points 10 to 14
            // with a new section starting at 12 give 10..11 and 12..14.
            if (last == null ||
                last.segment != point.segment ||
                last.sequence + 1L != point.sequence ||
                lastSection?.roadSectionId != section.roadSectionId
            ) {
                pieces += mutableListOf(point)
            } else {
                pieces.last().add(point)
            }
        }
        pieces.mapIndexed { index, piece ->
            val roadSection = sectionAtSequence(sections, piece.first().sequence)
            require(observation.laneIndex in 1..roadSection.laneCount) {
                "移动后的断面 ${roadSection.roadSectionId} 不包含车道 ${observation.laneIndex}，请先修正断面或车道观察"
            }
            observation.copy(
                observationId = if (index == 0) observation.observationId else newKm3Id(),
                roadSectionId = roadSection.roadSectionId,
                startRef = Km3TrackRef(envelope.collectionId, piece.first().sequence),
                endRef = Km3TrackRef(envelope.collectionId, piece.last().sequence),
            )
        }
    }
    // A candidate only takes the id of its new section, after its segment, section and both lanes
    // are checked.
    val candidates = envelope.laneChangeCandidates.map { candidate ->
        val start = requireNotNull(pointBySequence[candidate.startRef.sequence]) { "变道候选起点不存在" }
        val end = requireNotNull(pointBySequence[candidate.endRef.sequence]) { "变道候选终点不存在" }
        require(start.segment == end.segment) { "变道候选不能跨轨迹分段" }
        val startSection = sectionAtSequence(sections, candidate.startRef.sequence)
        val endSection = sectionAtSequence(sections, candidate.endRef.sequence)
        require(startSection.roadSectionId == endSection.roadSectionId) {
            "新断面边界会穿过变道候选，请先调整边界或处理候选"
        }
        require(candidate.fromLaneIndex in 1..startSection.laneCount &&
            candidate.toLaneIndex in 1..startSection.laneCount
        ) { "移动后的断面不包含变道候选车道" }
        candidate.copy(roadSectionId = startSection.roadSectionId)
    }
    return Km3ReframedRoadFacts(observations, candidates)
}

/**
 * atan2(x, y) gives 0 along +y and 90 along +x. Adding 360 and taking % 360 maps the result into 0
 * up to 360, e.g. -90 becomes 270.
 */
private fun vectorBearing(from: Km3TrackPoint, to: Km3TrackPoint): Double {
    val local = projectWgs84ToLocalMeters(to.latitude, to.longitude, from.latitude, from.longitude)
    return (Math.toDegrees(atan2(local.x, local.y)) + 360.0) % 360.0
}

/**
 * The smallest angle between two bearings, 0 to 180: 350 and 10 give (10 - 350 + 540) % 360 = 200,
 * and 200 - 180 = 20.
 */
private fun bearingDifference(first: Double, second: Double): Double =
    abs(((second - first + 540.0) % 360.0) - 180.0)

/**
 * True only for GPS with GPS and RTK with RTK; any other mode never matches.
 */
internal fun AcceptedLocationSample.matches(mode: Km3SourceMode): Boolean =
    (mode == Km3SourceMode.GPS && source == LocationSampleSource.GPS) ||
        (mode == Km3SourceMode.RTK && source == LocationSampleSource.RTK)

/**
 * Copies the sample field by field and maps usage, source and quality one to one. The caller
 * supplies the sequence and segment.
 */
internal fun AcceptedLocationSample.toKm3TrackPoint(
    sequence: Long,
    segment: Int
): Km3TrackPoint = Km3TrackPoint(
    sequence = sequence,
    segment = segment,
    usage = when (usage) {
        LocationSampleUsage.TRACK_ONLY -> Km3TrackUsage.TRACK_ONLY
        LocationSampleUsage.TRACK_AND_PROJECT -> Km3TrackUsage.TRACK_AND_PROJECT
    },
    source = when (source) {
        LocationSampleSource.GPS -> Km3TrackSource.GPS
        LocationSampleSource.RTK -> Km3TrackSource.RTK
    },
    quality = toKm3Quality(),
    latitude = latitude,
    longitude = longitude,
    altitudeMeters = altitudeMeters,
    accuracyMeters = accuracyMeters,
    speedMetersPerSecond = speedMetersPerSecond,
    bearingDegrees = bearingDegrees,
    visibleSatellites = visibleSatellites,
    usedSatellites = usedSatellites,
    hdop = hdop,
    correctionAgeSeconds = correctionAgeSeconds,
    timeMs = timeMs,
    elapsedRealtimeNanos = elapsedRealtimeNanos,
)

/**
 * The when has no else, so a new LocationSampleQuality value needs a branch here.
 */
internal fun AcceptedLocationSample.toKm3Quality(): Km3TrackQuality = when (quality) {
    LocationSampleQuality.GPS -> Km3TrackQuality.GPS
    LocationSampleQuality.RTK_FIX -> Km3TrackQuality.RTK_FIX
    LocationSampleQuality.RTK_FLOAT -> Km3TrackQuality.RTK_FLOAT
    LocationSampleQuality.RTK_DGPS -> Km3TrackQuality.RTK_DGPS
    LocationSampleQuality.RTK_SINGLE -> Km3TrackQuality.RTK_SINGLE
    LocationSampleQuality.RTK_DR -> Km3TrackQuality.RTK_DR
}

/**
 * A random UUID string, used for sections, observations, markers, candidates and annotations.
 */
internal fun newKm3Id(): String = UUID.randomUUID().toString()
