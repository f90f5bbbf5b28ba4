package cn.elrozo.coach.data.road

import cn.elrozo.coach.location.LocationSelectionSnapshot
import kotlin.math.abs

class Km3Collector(initial:Km3CollectionEnvelope){
    var envelope=requireValidLocalEnvelope(initial);private set
    fun restore(previous:Km3CollectionEnvelope){envelope=requireValidLocalEnvelope(previous)}
    fun setReactionDelay(delayMs:Long,nowMs:Long)=require(delayMs in 100..1000){"反应延时必须为 100..1000ms"}.let{commit(envelope.copy(reactionDelayMs=delayMs),nowMs,"反应补偿已设为 ${delayMs}ms")}
    fun start(nowMs:Long):Km3MutationResult{require(envelope.phase==Km3CollectionPhase.CONFIGURING||envelope.phase==Km3CollectionPhase.PAUSED){when(envelope.phase){Km3CollectionPhase.ENDED_EDITABLE->"本会话已经结束，只能创建补充采集";Km3CollectionPhase.FINALIZED,Km3CollectionPhase.READY_TO_SUBMIT->"冻结版本不能继续采集";else->"当前状态不能开始采集"}}
        // Resuming with existing points forces a segment break so the pause gap is not joined into
        // one segment; the source mode is locked from the first start.
        return commit(envelope.copy(phase=Km3CollectionPhase.RUNNING,hasStarted=true,activeObservationId=null,breakBeforeNextPoint=envelope.trackPoints.isNotEmpty()),nowMs,if(envelope.phase==Km3CollectionPhase.CONFIGURING)"采集已开始，${envelope.sourceMode.name} 来源已锁定" else "采集已继续")}
    /**
     * Pausing outside RUNNING changes nothing and does not commit, so updatedAtMs is left as it
     * was.
     */
    fun pause(nowMs:Long,message:String="采集已暂停")=if(envelope.phase!=Km3CollectionPhase.RUNNING)Km3MutationResult(envelope,message)else commit(envelope.copy(phase=Km3CollectionPhase.PAUSED,activeObservationId=null,breakBeforeNextPoint=true),nowMs,message)

    fun updateRoadConfig(laneCount:Int,laneWidthMeters:Double,laneIndex:Int,nowMs:Long):Km3MutationResult{
        require(envelope.phase==Km3CollectionPhase.CONFIGURING||envelope.phase==Km3CollectionPhase.PAUSED){"车道数和宽度只能在开始前或暂停后修改"}
        validateKm3RoadConfig(laneCount,laneWidthMeters,laneIndex)
        val config=Km3RoadConfig(laneCount,laneWidthMeters,laneIndex)
        // Before start the config applies at once; after a pause it waits for the next accepted point
        val next=if(envelope.phase==Km3CollectionPhase.CONFIGURING) envelope.copy(activeRoadConfig=config,pendingRoadConfig=null,activeObservationId=null) else envelope.copy(pendingRoadConfig=config,activeObservationId=null)
        return commit(next,nowMs,if(envelope.phase==Km3CollectionPhase.CONFIGURING)"初始道路参数已更新"else "道路参数将在继续后的第一个有效点生效")
    }

    /**
     * The current lane is clamped down to the new lane count so it stays within range; it is not
     * raised if below 1, which validation then rejects.
     */
    fun updateLaneCount(laneCount:Int,nowMs:Long)=updateRoadConfig(laneCount,(envelope.pendingRoadConfig?:envelope.activeRoadConfig).laneWidthMeters,(envelope.pendingRoadConfig?:envelope.activeRoadConfig).currentLaneIndex.coerceAtMost(laneCount),nowMs)
    /**
     * Editing targets the pending config when one exists, so a correction during pause is not lost
     * when the pending config replaces the active one.
     */
    fun correctCurrentLane(laneIndex:Int,nowMs:Long)=run{require(envelope.phase==Km3CollectionPhase.CONFIGURING||envelope.phase==Km3CollectionPhase.RUNNING||envelope.phase==Km3CollectionPhase.PAUSED){"当前状态不能纠正车道"}
        val base=envelope.pendingRoadConfig?:envelope.activeRoadConfig;require(laneIndex in 1..base.laneCount){"车道必须位于 1..${base.laneCount}"}
        val config=base.copy(currentLaneIndex=laneIndex)
        var next=if(envelope.pendingRoadConfig!=null)envelope.copy(pendingRoadConfig=config)else envelope.copy(activeRoadConfig=config)
        val current=envelope.trackPoints.lastOrNull()
        val section=envelope.currentSectionId
        // While running with a known section, a manual correction opens a new observation at the
        // latest point; the next accepted point then extends it.
        if(envelope.phase==Km3CollectionPhase.RUNNING&&current!=null&&section!=null){
            val ref=Km3TrackRef(envelope.collectionId,current.sequence)
            val observation=Km3LaneObservation(newKm3Id(),section,laneIndex,ref,ref,Km3LaneObservationSource.MANUAL,Km3CandidateConfidence.HIGH)
            next=next.copy(laneObservations=next.laneObservations+observation,activeObservationId=observation.observationId)
        }
        commit(next,nowMs,"当前车道已纠正为 $laneIndex")}

    fun onSelection(selection:LocationSelectionSnapshot,nowMs:Long):Km3MutationResult{
        // Samples outside RUNNING are ignored without committing.
        if(envelope.phase!=Km3CollectionPhase.RUNNING)return Km3MutationResult(envelope,"")
        // A missing or non-matching sample does not add a point but forces a break, so the next
        // accepted point starts a new segment.
        val sample=selection.currentSample?:return commit(envelope.copy(activeObservationId=null,breakBeforeNextPoint=envelope.trackPoints.isNotEmpty()),nowMs,"")
        if(!matches(sample,envelope.sourceMode))return commit(envelope.copy(activeObservationId=null,breakBeforeNextPoint=envelope.trackPoints.isNotEmpty()),nowMs,"")
        val pluginId=selection.trackSampleSequence
        // A repeated plugin sample sequence is dropped without committing, so duplicates never add
        // points.
        if(envelope.lastPluginTrackSequence!=null&&pluginId==envelope.lastPluginTrackSequence)return Km3MutationResult(envelope,"")
        // A skipped sample or a new plugin segment starts a new track segment
        val sequenceGap=envelope.lastPluginTrackSequence?.let{selection.trackSampleSequence!=it+1}==true||envelope.lastPluginSegmentSequence?.let{selection.trackSegmentSequence!=it}==true
        val segmentBreak=envelope.breakBeforeNextPoint||sequenceGap
        // The first point is always segment 0 even if a break was requested; later breaks bump the
        // segment by one, e.g. segment 2 becomes 3 after a pause.
        val segment=if(envelope.trackPoints.isEmpty())0 else if(segmentBreak)envelope.currentSegment+1 else envelope.currentSegment
        val point=sample.toKm3TrackPoint(envelope.nextTrackSequence,segment)
        var activeConfig=envelope.activeRoadConfig
        var pending=envelope.pendingRoadConfig
        var sections=envelope.roadSections
        var sectionId=envelope.currentSectionId
        var observations=envelope.laneObservations
        var activeObservation=envelope.activeObservationId
        // A new road section opens on the first accepted point, or when a config is pending from a
        // pause; its boundary is this point, so the pending config becomes active here and the
        // open lane observation is closed.
        if(sectionId==null||pending!=null){
            val oldBoundary=Km3TrackRef(envelope.collectionId,point.sequence)
            val section=Km3RoadSection(newKm3Id(),oldBoundary,(pending?:activeConfig).laneCount,(pending?:activeConfig).laneWidthMeters)
            sections=sections+section;sectionId=section.roadSectionId;activeConfig=pending?:activeConfig;pending=null;activeObservation=null
        }
        val nextRef=Km3TrackRef(envelope.collectionId,point.sequence)
        // A segment break or a fresh section always starts a new lane observation, so no
        // observation ever spans two track segments or two sections; otherwise the open one is
        // stretched to end at this point.
        if(activeObservation==null||segmentBreak){
            val observation=Km3LaneObservation(newKm3Id(),requireNotNull(sectionId),activeConfig.currentLaneIndex,nextRef,nextRef,Km3LaneObservationSource.MANUAL,Km3CandidateConfidence.HIGH)
            observations=observations+observation;activeObservation=observation.observationId
        }else{
            observations=observations.map{if(it.observationId==activeObservation)it.copy(endRef=nextRef)else it}
        }
        var next=envelope.copy(trackPoints=envelope.trackPoints+point,nextTrackSequence=envelope.nextTrackSequence+1,roadSections=sections,laneObservations=observations,activeRoadConfig=activeConfig,pendingRoadConfig=pending,currentSectionId=sectionId,activeObservationId=activeObservation,currentSegment=segment,breakBeforeNextPoint=false,lastPluginTrackSequence=selection.trackSampleSequence,lastPluginSegmentSequence=selection.trackSegmentSequence)
        // Markers are bound only after the point is in the envelope, so a marker waiting for a
        // track can bind to this very point.
        next=bindPendingMarkers(next,point)
        // Candidate detection reads the updated envelope, including the point, section and
        // observation just written.
        val candidate=detectLaneCandidate(next)
        if(candidate!=null)next=next.copy(laneChangeCandidates=next.laneChangeCandidates+candidate)
        return commit(next,nowMs,"",true)
    }

    fun markFieldPoint(selection:LocationSelectionSnapshot,pressElapsedRealtimeNanos:Long,pressTimeMs:Long,nowMs:Long):Km3MutationResult{
        require(envelope.phase==Km3CollectionPhase.RUNNING){"只允许在采集中打点"}
        val currentSample=selection.currentSample?.takeIf{matches(it,envelope.sourceMode)}
        // Shift the press back by the reaction delay and bind to the closest project point within 2 s
        val target=pressElapsedRealtimeNanos-envelope.reactionDelayMs*1_000_000L
        // Only TRACK_AND_PROJECT points within 2 s either side of the target qualify; the closest
        // wins, and if none qualifies the marker is saved unbound and takes its quality from the
        // current sample when that matches the source mode.
        val bound=envelope.trackPoints.asSequence().filter{it.usage==Km3TrackUsage.TRACK_AND_PROJECT}.filter{abs(it.elapsedRealtimeNanos-target)<=2_000_000_000L}.minByOrNull{abs(it.elapsedRealtimeNanos-target)}
        val marker=Km3Marker(newKm3Id(),envelope.nextMarkerOrdinal,Km3MarkerOrigin.FIELD_BUTTON,nowMs,pressTimeMs,target,bound?.let{Km3TrackRef(envelope.collectionId,it.sequence)},envelope.sourceMode,bound?.quality?:currentSample?.toKm3Quality(),Km3MarkerRoadContext(envelope.currentSectionId,envelope.activeRoadConfig.laneCount,envelope.activeRoadConfig.laneWidthMeters,envelope.activeRoadConfig.currentLaneIndex))
        return commit(envelope.copy(nextMarkerOrdinal=envelope.nextMarkerOrdinal+1,markers=envelope.markers+marker),nowMs,"点位${marker.ordinal}${if(marker.trackRef==null)"已保存，等待合格轨迹绑定" else "已保存"}")
    }

    fun addEditorMarker(trackRef:Km3TrackRef,nowMs:Long):Km3MutationResult{requireEditable();val point=requireOwnProjectPoint(trackRef);val marker=Km3Marker(newKm3Id(),envelope.nextMarkerOrdinal,Km3MarkerOrigin.EDITOR,nowMs,trackRef=trackRef,quality=point.quality);return commit(envelope.copy(nextMarkerOrdinal=envelope.nextMarkerOrdinal+1,markers=envelope.markers+marker),nowMs,"已沿轨迹补建点位${marker.ordinal}")}
    fun bindMarker(markerId:String,trackRef:Km3TrackRef,nowMs:Long):Km3MutationResult{requireEditable();val point=requireOwnProjectPoint(trackRef);require(envelope.markers.any{it.markerId==markerId}){"点位不存在"};return commit(envelope.copy(markers=envelope.markers.map{if(it.markerId==markerId)it.copy(trackRef=trackRef,quality=point.quality)else it}),nowMs,"点位已绑定到轨迹 #${trackRef.sequence}")}
    fun deleteMarker(markerId:String,nowMs:Long):Km3MutationResult{requireEditable();require(envelope.markers.any{it.markerId==markerId}){"点位不存在"};val annotations=envelope.annotations?.withoutMarker(markerId);return commit(envelope.copy(markers=envelope.markers.filterNot{it.markerId==markerId},annotations=annotations),nowMs,"点位已删除；相关项目引用已解除")}
    fun clearMarkerReferences(markerId:String,nowMs:Long):Km3MutationResult{requireRootEditable();return commit(envelope.copy(annotations=requireNotNull(envelope.annotations).withoutMarker(markerId)),nowMs,"相关项目引用已解除")}
    fun setAnnotations(annotations:Km3Annotations,nowMs:Long,message:String):Km3MutationResult{requireRootEditable();return commit(envelope.copy(annotations=annotations),nowMs,message)}
    fun addProject(kind:Km3ProjectKind,template:Km3ProjectTemplateSnapshot,nowMs:Long):Km3MutationResult{requireRootEditable();require(template.name.isNotBlank()){"项目名称不能为空"};val annotations=requireNotNull(envelope.annotations);val item=Km3ProjectAnnotation(newKm3Id(),kind,template);return commit(envelope.copy(annotations=annotations.copy(projects=annotations.projects+item)),nowMs,"已添加${kind.displayName}，请设置边界")}
    fun removeProject(projectId:String,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);require(annotations.projects.any{it.projectId==projectId}){"项目不存在"};return commit(envelope.copy(annotations=annotations.copy(projects=annotations.projects.filterNot{it.projectId==projectId})),nowMs,"项目已删除")}
    fun setProjectAnchor(projectId:String,role:Km3AnnotationRole,anchor:Km3AnnotationAnchor?,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);require(annotations.projects.any{it.projectId==projectId}){"项目不存在"};val updated=annotations.projects.map{if(it.projectId!=projectId)it else when(role){Km3AnnotationRole.START->it.copy(start=anchor);Km3AnnotationRole.END->it.copy(end=anchor);Km3AnnotationRole.STOP_LINE->it.copy(stopLine=anchor);Km3AnnotationRole.ENTRY_CANDIDATE->it.copy(entryCandidate=anchor);Km3AnnotationRole.PARKING_START->it.copy(parkingStart=anchor);Km3AnnotationRole.PARKING_END->it.copy(parkingEnd=anchor)}};return commit(envelope.copy(annotations=annotations.copy(projects=updated)),nowMs,"项目边界已更新")}
    fun toggleProjectCandidate(projectId:String,candidateId:String,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);val projects=annotations.projects.map{if(it.projectId!=projectId)it else it.copy(laneChangeCandidateIds=if(candidateId in it.laneChangeCandidateIds)it.laneChangeCandidateIds-candidateId else it.laneChangeCandidateIds+candidateId)};return commit(envelope.copy(annotations=annotations.copy(projects=projects)),nowMs,"变道候选关联已更新")}
    fun addCrosswalk(nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);return commit(envelope.copy(annotations=annotations.copy(crosswalks=annotations.crosswalks+Km3CrosswalkAnnotation(newKm3Id()))),nowMs,"已添加独立斑马线")}
    fun setCrosswalkAnchor(crosswalkId:String,start:Boolean,anchor:Km3AnnotationAnchor?,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);require(annotations.crosswalks.any{it.crosswalkId==crosswalkId}){"斑马线不存在"};val updated=annotations.crosswalks.map{if(it.crosswalkId!=crosswalkId)it else if(start)it.copy(start=anchor)else it.copy(end=anchor)};return commit(envelope.copy(annotations=annotations.copy(crosswalks=updated)),nowMs,"斑马线边界已更新")}
    fun removeCrosswalk(crosswalkId:String,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);return commit(envelope.copy(annotations=annotations.copy(crosswalks=annotations.crosswalks.filterNot{it.crosswalkId==crosswalkId})),nowMs,"斑马线已删除")}
    fun addLaneTransition(transition:Km3LaneTransition,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);require(annotations.laneTransitions.orEmpty().none{it.transitionId==transition.transitionId}){"车道渐变 ID 重复"};return commit(envelope.copy(annotations=annotations.copy(laneTransitions=annotations.laneTransitions.orEmpty()+transition)),nowMs,"已添加${transition.kind.displayName}区间")}
    fun removeLaneTransition(transitionId:String,nowMs:Long):Km3MutationResult{requireRootEditable();val annotations=requireNotNull(envelope.annotations);require(annotations.laneTransitions.orEmpty().any{it.transitionId==transitionId}){"车道渐变不存在"};return commit(envelope.copy(annotations=annotations.copy(laneTransitions=annotations.laneTransitions.orEmpty().filterNot{it.transitionId==transitionId})),nowMs,"车道渐变已删除")}

    fun endRoute(nowMs:Long):Km3MutationResult{
        require(envelope.phase==Km3CollectionPhase.RUNNING||envelope.phase==Km3CollectionPhase.PAUSED){"当前状态不能结束采集"}
        // Ending needs at least one point, since endRef points at the last one.
        val current=envelope.trackPoints.lastOrNull()?:throw IllegalStateException("尚无有效轨迹点")
        return commit(envelope.copy(phase=Km3CollectionPhase.ENDED_EDITABLE,pendingRoadConfig=null,activeObservationId=null,endRef=Km3TrackRef(envelope.collectionId,current.sequence),breakBeforeNextPoint=true),nowMs,"采集已结束，轨迹停止追加并进入定型编辑")
    }

    /**
     * Lane index 1 is passed only to satisfy validation; existing observations are not checked
     * here and out-of-range ones are left for freezing to reject.
     */
    fun correctRoadSection(roadSectionId:String,laneCount:Int,laneWidthMeters:Double,nowMs:Long):Km3MutationResult{requireEditable();require(envelope.roadSections.any{it.roadSectionId==roadSectionId}){"道路断面不存在"};validateKm3RoadConfig(laneCount,laneWidthMeters,1)
        val next=envelope.copy(roadSections=envelope.roadSections.map{if(it.roadSectionId==roadSectionId)it.copy(laneCount=laneCount,laneWidthMeters=laneWidthMeters)else it})
        return commit(next,nowMs,"道路断面参数已修正；越界车道观察会阻止冻结，需继续修正")
    }
    fun correctLaneObservation(observationId:String,laneIndex:Int,startRef:Km3TrackRef,endRef:Km3TrackRef,nowMs:Long):Km3MutationResult{
        requireEditable()
        val start=requireOwnTrackPoint(startRef);val end=requireOwnTrackPoint(endRef)
        require(startRef.sequence<=endRef.sequence){"车道观察起点不能晚于终点"}
        require(start.segment==end.segment){"车道观察不能跨越轨迹分段"}
        // Sections are sorted by start sequence so the section lookup sees them in track order.
        val sections=envelope.roadSections.sortedBy{it.startRef.sequence}
        val startSection=sectionAtSequence(sections,startRef.sequence);val endSection=sectionAtSequence(sections,endRef.sequence)
        require(startSection.roadSectionId==endSection.roadSectionId){"车道观察不能跨越道路断面"}
        require(laneIndex in 1..startSection.laneCount){"车道必须位于该断面的 1..${startSection.laneCount}"}
        require(envelope.laneObservations.any{it.observationId==observationId}){"车道观察不存在"}
        return commit(envelope.copy(laneObservations=envelope.laneObservations.map{ if(it.observationId==observationId)it.copy(roadSectionId=startSection.roadSectionId,laneIndex=laneIndex,startRef=startRef,endRef=endRef)else it}),nowMs,"车道观察已修正")
    }
    fun moveRoadSectionStart(roadSectionId:String,newStart:Km3TrackRef,nowMs:Long):Km3MutationResult{
        requireEditable();requireOwnTrackPoint(newStart)
        val sections=envelope.roadSections.sortedBy{it.startRef.sequence}
        val index=sections.indexOfFirst{it.roadSectionId==roadSectionId}
        // The first section's start is fixed; a new start must fall strictly between the
        // neighbours, which keeps section order unchanged.
        require(index>0){"首个道路断面不能移动起点"}
        val previous=sections[index-1];val next=sections.getOrNull(index+1)
        require(newStart.sequence>previous.startRef.sequence){"断面起点必须晚于上一断面"}
        require(next==null||newStart.sequence<next.startRef.sequence){"断面起点必须早于下一断面"}
        val changed=sections.map{if(it.roadSectionId==roadSectionId)it.copy(startRef=newStart)else it}.sortedBy{it.startRef.sequence}
        // Observations and candidates are reassigned to the moved boundaries so none spans two
        // sections.
        val rewritten=reframeRoadFacts(envelope,changed)
        return commit(envelope.copy(roadSections=changed,laneObservations=rewritten.observations,laneChangeCandidates=rewritten.candidates),nowMs,"道路断面边界已移动；受影响的车道观察已按新边界拆分或归属")
    }
    fun resolveCandidate(candidateId:String,confirmed:Boolean,nowMs:Long):Km3MutationResult{requireEditable();val candidate=envelope.laneChangeCandidates.firstOrNull{it.candidateId==candidateId}?:throw IllegalStateException("变道候选不存在");val status=if(confirmed)Km3LaneCandidateStatus.CONFIRMED else Km3LaneCandidateStatus.REJECTED
        // Confirming adds a new observation from the candidate; rejecting only changes its status.
        val observations=if(confirmed)envelope.laneObservations+Km3LaneObservation(newKm3Id(),candidate.roadSectionId,candidate.toLaneIndex,candidate.startRef,candidate.endRef,Km3LaneObservationSource.CONFIRMED_CANDIDATE,candidate.confidence)else envelope.laneObservations
        return commit(envelope.copy(laneObservations=observations,laneChangeCandidates=envelope.laneChangeCandidates.map{if(it.candidateId==candidateId)it.copy(status=status)else it}),nowMs,if(confirmed)"变道候选已确认"else "变道候选已拒绝")}
    fun deriveEditable(nowMs:Long):Km3MutationResult{
        require(envelope.collectionId==envelope.rootCollectionId){"只能从根采集派生编辑版本"}
        require(envelope.phase==Km3CollectionPhase.FINALIZED||envelope.phase==Km3CollectionPhase.READY_TO_SUBMIT){"当前版本无需派生"}
        // The frozen snapshot id is cleared so the derived working version is no longer tied to
        // it.
        return commit(envelope.copy(phase=Km3CollectionPhase.ENDED_EDITABLE,finalizedSnapshotId=null),nowMs,"已从最新冻结快照派生新的工作版本；旧快照保持不变")
    }

    private fun requireEditable(){require(envelope.phase==Km3CollectionPhase.PAUSED||envelope.phase==Km3CollectionPhase.ENDED_EDITABLE){"仅暂停或已结束可编辑状态允许此操作"}}
    /**
     * Annotations live only on the root collection and only after collection has ended.
     */
    private fun requireRootEditable(){require(envelope.collectionId==envelope.rootCollectionId){"annotations 只允许保存在根采集"};require(envelope.phase==Km3CollectionPhase.ENDED_EDITABLE){"请先结束采集再定型编辑"}}
    private fun requireOwnTrackPoint(ref:Km3TrackRef):Km3TrackPoint{require(ref.collectionId==envelope.collectionId){"轨迹引用不属于当前会话"};return envelope.trackPoints.firstOrNull{it.sequence==ref.sequence}?:throw IllegalStateException("轨迹点不存在")}
    private fun requireOwnProjectPoint(ref:Km3TrackRef):Km3TrackPoint{val point=requireOwnTrackPoint(ref);require(point.usage==Km3TrackUsage.TRACK_AND_PROJECT){"只能绑定合格主轨迹点"};return point}
    private fun commit(next:Km3CollectionEnvelope,nowMs:Long,message:String,pointAppended:Boolean=false):Km3MutationResult{
        // updatedAtMs never moves backward, even if nowMs is earlier than the stored value; every
        // state passes validation before it replaces the envelope, so a failed check leaves the
        // old envelope in place.
        envelope=requireValidLocalEnvelope(next.copy(updatedAtMs=maxOf(next.updatedAtMs,nowMs)))
        return Km3MutationResult(envelope,message,pointAppended)
    }
}
