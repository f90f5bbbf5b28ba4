/*
 * Checks KM3 road collection snapshots and reports every problem it finds, each as a path-tagged
 * issue, without stopping at the first failure. `validateJson` parses text and hands the result to
 * `validate`. `validateWorkingGroup` checks a root session and its group, builds the next snapshot
 * revision and runs `validate` on it. `validate` checks the top-level fields, then runs
 * `validateRaw` on each session while filling cross-session marker and candidate maps. It then
 * calls `validateAnnotations`, which needs those complete maps and a route position table built
 * from the adopted route intervals. Every helper appends to one shared list through an `issue`
 * callback, and each result has its duplicates removed.
 */
package cn.elrozo.coach.data.road

import kotlin.math.absoluteValue

/**
 * Holds no state of its own, so concurrent calls share nothing beyond their own local issue lists.
 */
object Km3CollectionValidator {
  /**
   * The early `return` inside `getOrElse` leaves the whole function, because the lambda is
   * inlined. A parse failure therefore yields exactly one issue at path "$", and the snapshot
   * checks never run.
   */
  fun validateJson(json: String): Km3ValidationResult {
    // Fold JSON rejection into the ordinary validation result.
    val snapshot = runCatching { Km3CollectionJson.snapshotFromJson(json) }.getOrElse { error ->
      return Km3ValidationResult(listOf(Km3ValidationIssue("$", error.message ?: "JSON 解析失败")))
    }
    return validate(snapshot)
  }

  /**
   * Checks whether a root session and its sessions can be frozen. Only if these structural checks
   * pass is a snapshot built and validated, so snapshot-level issues appear only for a consistent
   * group.
   */
  fun validateWorkingGroup(
    root: Km3CollectionEnvelope,
    group: List<Km3CollectionEnvelope>,
  ): Km3ValidationResult {
    val issues = mutableListOf<Km3ValidationIssue>()
    fun issue(path: String, message: String) {
      issues += Km3ValidationIssue(path, message)
    }
    if (root.collectionId != root.rootCollectionId) {
      issue("root", "冻结载体必须是根采集")
    }
    if (root.phase != Km3CollectionPhase.ENDED_EDITABLE) {
      issue("root.phase", "线路必须处于已结束可编辑状态")
    }
    // Sessions whose root ID differs are dropped without any issue. From here on, every index in a
    // path counts positions in this filtered list, not in `group`.
    val sessions = group.filter { it.rootCollectionId == root.rootCollectionId }
    if (sessions.none { it.collectionId == root.collectionId }) {
      issue("group", "采集组缺少根会话")
    }
    // Each session must be ended and have a route end, and each of its markers must be bound to a
    // track point.
    sessions.forEachIndexed { index, session ->
      if (session.phase != Km3CollectionPhase.ENDED_EDITABLE) {
        issue("group[$index].phase", "全部采集会话都必须已经结束")
      }
      if (session.routeEndRef == null) {
        issue("group[$index].route_end_ref", "采集会话缺少路线终点")
      }
      session.markers.forEachIndexed { markerIndex, marker ->
        if (marker.trackRef == null) {
          issue("group[$index].markers[$markerIndex].track_ref", "仍有未绑定通用点位")
        }
      }
    }
    if (sessions.map { it.collectionId }.distinct().size != sessions.size) {
      issue("group", "采集会话 ID 重复")
    }
    // A supplement may name any session in the filtered group as its parent, not only the root. A
    // null parent is never in this set, so it is reported too.
    val all = sessions.map { it.collectionId }.toSet()
    // Indexes in these paths count only non-root sessions, so `group.supplements[0]` is the first
    // session that is not the root.
    sessions.filter { it.collectionId != root.collectionId }.forEachIndexed { index, session ->
      if (session.parentCollectionId !in all) {
        issue(
          "group.supplements[$index].parent_collection_id",
          "补充采集父会话不存在",
        )
      }
    }
    if (issues.isEmpty()) {
      // Only a consistent group is built into the next snapshot revision and validated as a whole.
      runCatching {
        // The next revision is the highest existing snapshot version plus one. For example,
        // descriptors with versions 1 and 3 give 4, and no descriptors give 1.
        val revision = (root.snapshotDescriptors.maxOfOrNull { it.snapshotVersion } ?: 0) + 1
        validate(buildKm3Snapshot(root, sessions, revision)).issues
      }.onSuccess { snapshotIssues ->
        issues += snapshotIssues
      }.onFailure {
        // Any exception from building or validating the snapshot becomes a single issue at path
        // "$".
        issue("$", it.message ?: "无法生成冻结快照")
      }
    }
    return Km3ValidationResult(issues.distinct())
  }

  /**
   * Checks run in a fixed order. All sessions are checked before annotations, because annotation
   * checks look up markers and candidates in the maps filled by the session loop.
   */
  fun validate(snapshot: Km3CollectionSnapshot): Km3ValidationResult {
    val issues = mutableListOf<Km3ValidationIssue>()
    fun issue(path: String, message: String) {
      issues += Km3ValidationIssue(path, message)
    }

    if (snapshot.schemaKind != "km3_collection_v3") {
      issue("schema_kind", "必须为 km3_collection_v3")
    }
    if (snapshot.schemaVersion != 3) {
      issue("schema_version", "必须为 3")
    }
    if (snapshot.coordSys != "wgs84") {
      issue("coord_sys", "必须为 wgs84")
    }
    // `isKm3Uuid` is false whenever `requireKm3Uuid` throws, whatever the cause.
    if (!snapshot.rootCollectionId.isKm3Uuid()) {
      issue("root_collection_id", "必须为 UUID v4")
    }
    if (snapshot.snapshotVersion <= 0) {
      issue("snapshot_version", "必须为正整数")
    }
    // An empty list also fails the root-first check below, because `firstOrNull()` is null and
    // never equals the root ID.
    if (snapshot.rawCollections.isEmpty()) {
      issue("raw_collections", "至少需要根采集会话")
    }
    val sessionIds = snapshot.rawCollections.map { it.collectionId }
    if (sessionIds.distinct().size != sessionIds.size) {
      issue("raw_collections", "collection_id 重复")
    }
    if (sessionIds.firstOrNull() != snapshot.rootCollectionId) {
      issue("raw_collections[0]", "根会话必须排在第一项")
    }
    // The root stays first; supplemental sessions follow in collection_id order.
    val expectedSessionIds = sessionIds.firstOrNull()?.let { root ->
      listOf(root) + sessionIds.drop(1).sorted()
    }.orEmpty()
    if (sessionIds != expectedSessionIds) {
      issue("raw_collections", "补充会话必须按 collection_id 字典序排列")
    }

    // Marker and candidate IDs must be unique across all sessions.
    val allMarkers = linkedMapOf<String, Pair<Km3RawCollection, Km3Marker>>()
    val allCandidates = linkedMapOf<String, Pair<Km3RawCollection, Km3LaneChangeCandidate>>()
    snapshot.rawCollections.forEachIndexed { sessionIndex, raw ->
      validateRaw(snapshot, raw, sessionIndex, sessionIds.toSet(), ::issue)
      raw.markers.forEach { marker ->
        if (allMarkers.put(marker.markerId, raw to marker) != null) {
          issue("raw_collections[$sessionIndex].markers", "marker_id 必须全线路唯一")
        }
      }
      raw.laneChangeCandidates.forEach { candidate ->
        if (allCandidates.put(candidate.candidateId, raw to candidate) != null) {
          issue(
            "raw_collections[$sessionIndex].lane_change_candidates",
            "candidate_id 必须全线路唯一",
          )
        }
      }
    }
    validateAnnotations(snapshot, allMarkers, allCandidates, ::issue)
    // The same rule can be reported through different paths; duplicates are collapsed.
    return Km3ValidationResult(issues.distinct())
  }

  /**
   * Checks one session: its identity, track points, route end, markers, road sections, lane
   * observations and lane change candidates. Every issue path starts with the session's index in
   * `raw_collections`.
   */
  private fun validateRaw(
    snapshot: Km3CollectionSnapshot,
    raw: Km3RawCollection,
    sessionIndex: Int,
    sessionIds: Set<String>,
    issue: (String, String) -> Unit,
  ) {
    val path = "raw_collections[$sessionIndex]"
    if (!raw.collectionId.isKm3Uuid()) {
      issue("$path.collection_id", "必须为 UUID v4")
    }
    if (raw.rootCollectionId != snapshot.rootCollectionId) {
      issue("$path.root_collection_id", "必须等于顶层根 ID")
    }
    // A session counts as the root only by its ID matching the snapshot's root ID. Every other
    // session is checked as a supplement.
    if (raw.collectionId == snapshot.rootCollectionId) {
      if (raw.parentCollectionId != null) {
        issue("$path.parent_collection_id", "根会话不能有父会话")
      }
    } else {
      val parent = raw.parentCollectionId
      if (parent == null || parent !in sessionIds) {
        issue("$path.parent_collection_id", "补充会话父 ID 不存在")
      }
    }
    // The name must be non-blank and at most 80 characters, counted as UTF-16 chars by `length`.
    if (raw.name.isBlank() || raw.name.length > 80) {
      issue("$path.name", "线路名称无效")
    }
    if (raw.fieldId <= 0) {
      issue("$path.field_id", "考场 ID 无效")
    }
    if (raw.createdAtMs <= 0) {
      issue("$path.created_at_ms", "创建时间无效")
    }
    if (raw.trackPoints.isEmpty()) {
      issue("$path.track_points", "主轨迹不能为空")
    }
    val sequences = raw.trackPoints.map { it.sequence }
    // Together these checks require strictly increasing positive sequences. [1, 3, 2] fails only
    // the ordering check, and [1, 2, 2] fails only the duplicate check.
    if (sequences.any { it <= 0 }) {
      issue("$path.track_points", "sequence 必须为正数")
    }
    if (sequences.distinct().size != sequences.size) {
      issue("$path.track_points", "sequence 重复")
    }
    if (sequences != sequences.sorted()) {
      issue("$path.track_points", "必须按 sequence 排列")
    }
    raw.trackPoints.forEachIndexed { pointIndex, point ->
      val pointPath = "$path.track_points[$pointIndex]"
      if (point.segment < 0) {
        issue("$pointPath.segment", "segment 不能为负数")
      }
      // The ranges are inclusive, so latitude ±90.0 and longitude ±180.0 are accepted.
      if (point.latitude.isNaN() ||
        point.latitude.isInfinite() ||
        point.latitude !in -90.0..90.0
      ) {
        issue("$pointPath.latitude", "纬度无效")
      }
      if (point.longitude.isNaN() ||
        point.longitude.isInfinite() ||
        point.longitude !in -180.0..180.0
      ) {
        issue("$pointPath.longitude", "经度无效")
      }
      // Both wall-clock and monotonic time must be present.
      if (point.timeMs <= 0L || point.elapsedRealtimeNanos <= 0L) {
        issue(pointPath, "采集时间无效")
      }
      // `&&` binds tighter than `||`, so this reads as two separate mode/source pairs. Source
      // modes other than GPS and RTK are not checked here.
      if (raw.sourceMode == Km3SourceMode.GPS && point.source != Km3TrackSource.GPS ||
        raw.sourceMode == Km3SourceMode.RTK && point.source != Km3TrackSource.RTK
      ) {
        issue("$pointPath.source", "轨迹来源与会话 source_mode 不一致")
      }
    }
    // If sequences repeat, `associateBy` keeps the last point for each sequence. The duplicate is
    // already reported above.
    val pointBySequence = raw.trackPoints.associateBy { it.sequence }
    // With no track points, `lastPoint` is null and the route end issue is always reported.
    val lastPoint = raw.trackPoints.lastOrNull()
    if (raw.routeEndRef.collectionId != raw.collectionId ||
      lastPoint == null ||
      raw.routeEndRef.sequence != lastPoint.sequence
    ) {
      issue("$path.route_end_ref", "路线终点必须引用本会话最后一个轨迹点")
    }

    val markerIds = raw.markers.map { it.markerId }
    if (markerIds.distinct().size != raw.markers.size) {
      issue("$path.markers", "marker_id 重复")
    }
    val markerOrdinals = raw.markers.map { it.ordinal }
    // Ordinals record the creation order of markers.
    if (markerOrdinals.distinct().size != raw.markers.size) {
      issue("$path.markers", "点位编号重复")
    }
    if (markerOrdinals != markerOrdinals.sorted()) {
      issue("$path.markers", "点位必须按创建编号排序")
    }
    raw.markers.forEachIndexed { markerIndex, marker ->
      val markerPath = "$path.markers[$markerIndex]"
      if (!marker.markerId.isKm3Uuid()) {
        issue("$markerPath.marker_id", "必须为 UUID v4")
      }
      if (marker.ordinal <= 0) {
        issue("$markerPath.ordinal", "必须为正数")
      }
      if (marker.createdAtMs <= 0) {
        issue("$markerPath.created_at_ms", "创建时间无效")
      }
      // `ownRef` runs only for bound markers and reports its own issues. It returns null for a
      // foreign collection or a missing sequence, which skips the usage check below.
      val owned = marker.trackRef?.let {
        ownRef(raw, issue, pointBySequence, it, "$markerPath.track_ref")
      }
      if (marker.trackRef == null) {
        issue("$markerPath.track_ref", "冻结前点位必须完成绑定")
      }
      if (owned != null && owned.usage != Km3TrackUsage.TRACK_AND_PROJECT) {
        issue("$markerPath.track_ref", "点位只能绑定合格主轨迹点")
      }
      // A field-button marker must carry both timestamps and the session's own source mode, and
      // its `roadContext` is not checked. Any other origin must have all four context fields null.
      when (marker.origin) {
        Km3MarkerOrigin.FIELD_BUTTON -> {
          if (marker.pressTimeMs == null ||
            marker.targetElapsedRealtimeNanos == null ||
            marker.sourceMode != raw.sourceMode
          ) {
            issue(markerPath, "现场点位必须保留按键时间、目标时间和来源模式")
          }
        }

        else -> {
          if (marker.pressTimeMs != null ||
            marker.targetElapsedRealtimeNanos != null ||
            marker.sourceMode != null ||
            marker.roadContext != null
          ) {
            // Markers added in the editor carry no field button context.
            issue(markerPath, "编辑补建点位不能伪造现场按键上下文")
          }
        }
      }
    }

    if (raw.roadSections.isEmpty()) {
      issue("$path.road_sections", "至少需要一个道路断面")
    }
    val sectionStarts = raw.roadSections.map { it.startRef.sequence }
    // Equal start sequences pass this check, since `sorted()` is non-strict.
    if (sectionStarts != sectionStarts.sorted()) {
      issue("$path.road_sections", "道路断面必须按 start_ref 排序")
    }
    // If the session has neither sections nor track points, both sides are null and compare equal,
    // so this check stays silent. The empty lists are reported separately.
    if (raw.roadSections.firstOrNull()?.startRef?.sequence != raw.trackPoints.firstOrNull()?.sequence) {
      // The first section must cover the route from its first track point.
      issue("$path.road_sections[0].start_ref", "首个断面必须从首个轨迹点开始")
    }
    val sectionIds = raw.roadSections.map { it.roadSectionId }
    if (sectionIds.distinct().size != sectionIds.size) {
      issue("$path.road_sections", "road_section_id 重复")
    }
    raw.roadSections.forEachIndexed { sectionIndex, section ->
      val sectionPath = "$path.road_sections[$sectionIndex]"
      if (!section.roadSectionId.isKm3Uuid()) {
        issue("$sectionPath.road_section_id", "必须为 UUID v4")
      }
      // The resolved point is discarded; the call only reports a foreign or missing start
      // reference.
      ownRef(raw, issue, pointBySequence, section.startRef, "$sectionPath.start_ref")
      // Any exception from `validateKm3RoadConfig` becomes an issue on the section, using the
      // exception's message when it has one.
      runCatching {
        validateKm3RoadConfig(
          section.laneCount,
          section.laneWidthMeters,
          1,
        )
      }.onFailure {
        issue(sectionPath, it.message ?: "道路参数无效")
      }
    }

    // Observations must be ordered by start sequence, then by ID.
    val sortedObservations = raw.laneObservations.sortedWith(
      compareBy({ it.startRef.sequence }, { it.observationId }),
    )
    // List equality with the stably sorted copy fails as soon as any element is out of (start, ID)
    // order.
    if (raw.laneObservations != sortedObservations) {
      issue("$path.lane_observations", "车道观察顺序不确定")
    }
    if (raw.laneObservations.map { it.observationId }.distinct().size != raw.laneObservations.size) {
      issue("$path.lane_observations", "observation_id 重复")
    }
    raw.laneObservations.forEachIndexed { observationIndex, observation ->
      val observationPath = "$path.lane_observations[$observationIndex]"
      val start = ownRef(
        raw,
        issue,
        pointBySequence,
        observation.startRef,
        "$observationPath.start_ref",
      )
      val end = ownRef(
        raw,
        issue,
        pointBySequence,
        observation.endRef,
        "$observationPath.end_ref",
      )
      val section = raw.roadSections.find { it.roadSectionId == observation.roadSectionId }
      if (section == null) {
        issue("$observationPath.road_section_id", "道路断面不存在")
      } else {
        // Lane indexes are 1-based. A section with 3 lanes accepts 1, 2 and 3.
        if (observation.laneIndex !in 1..section.laneCount) {
          issue("$observationPath.lane_index", "车道越界")
        }
        // Both ends must fall inside the section's inclusive interval. With sections starting at 1
        // and 50 and a route end at 120, the first section covers 1..49, so an observation
        // spanning 40..60 is reported.
        val interval = sectionRange(raw, section.roadSectionId)
        if (interval != null &&
          (
            observation.startRef.sequence !in interval
              || observation.endRef.sequence !in interval
            )
        ) {
          issue(observationPath, "车道观察不能跨道路断面")
        }
      }
      // Equal start and end are allowed here, so an observation may cover a single point.
      // Candidates below require start < end.
      if (observation.startRef.sequence > observation.endRef.sequence) {
        issue(observationPath, "起点晚于终点")
      }
      // The segment comparison runs only when both references resolved. Otherwise an issue has
      // already been reported.
      if (start != null &&
        end != null &&
        start.segment != end.segment
      ) {
        issue(observationPath, "车道观察不能跨轨迹 segment")
      }
    }

    // Candidates must be ordered by start sequence, then by ID.
    val sortedCandidates = raw.laneChangeCandidates.sortedWith(
      compareBy({ it.startRef.sequence }, { it.candidateId }),
    )
    if (raw.laneChangeCandidates != sortedCandidates) {
      issue("$path.lane_change_candidates", "候选顺序不确定")
    }
    if (raw.laneChangeCandidates.map { it.candidateId }.distinct().size != raw.laneChangeCandidates.size) {
      issue("$path.lane_change_candidates", "candidate_id 重复")
    }
    raw.laneChangeCandidates.forEachIndexed { candidateIndex, candidate ->
      val candidatePath = "$path.lane_change_candidates[$candidateIndex]"
      val start = ownRef(
        raw,
        issue,
        pointBySequence,
        candidate.startRef,
        "$candidatePath.start_ref",
      )
      val end = ownRef(
        raw,
        issue,
        pointBySequence,
        candidate.endRef,
        "$candidatePath.end_ref",
      )
      val section = raw.roadSections.find { it.roadSectionId == candidate.roadSectionId }
      if (section == null) {
        issue("$candidatePath.road_section_id", "道路断面不存在")
      } else {
        if (candidate.fromLaneIndex !in 1..section.laneCount || candidate.toLaneIndex !in 1..section.laneCount) {
          issue(candidatePath, "候选车道越界")
        }
        // Only a change of exactly one lane passes. Lane 2 to 3 is accepted, and 1 to 3 or 2 to 2
        // is reported.
        if ((candidate.fromLaneIndex - candidate.toLaneIndex).absoluteValue != 1) {
          issue(candidatePath, "系统候选只能表达相邻车道变化")
        }
        val interval = sectionRange(raw, section.roadSectionId)
        if (interval != null &&
          (candidate.startRef.sequence !in interval || candidate.endRef.sequence !in interval)
        ) {
          issue(candidatePath, "变道候选不能跨道路断面")
        }
      }
      if (start != null &&
        end != null &&
        start.segment != end.segment
      ) {
        issue(candidatePath, "变道候选不能跨轨迹 segment")
      }
      if (candidate.startRef.sequence >= candidate.endRef.sequence) {
        issue(candidatePath, "候选区间无效")
      }
      // Only low-confidence GPS candidates may remain pending.
      if (candidate.status == Km3LaneCandidateStatus.PENDING &&
        (
          candidate.detectionSource != Km3TrackSource.GPS
            || candidate.confidence != Km3CandidateConfidence.LOW
          )
      ) {
        issue(candidatePath, "冻结前必须处理候选")
      }
      // Independent of status, every GPS-detected candidate must have LOW confidence.
      if (candidate.detectionSource == Km3TrackSource.GPS &&
        candidate.confidence != Km3CandidateConfidence.LOW
      ) {
        issue("$candidatePath.confidence", "GPS 候选必须是低可信")
      }
    }
  }

  /**
   * Resolves a track reference that must belong to `raw`. A foreign collection returns null before
   * any lookup, so only one issue is reported for it.
   */
  private fun ownRef(
    raw: Km3RawCollection,
    issue: (String, String) -> Unit,
    pointBySequence: Map<Long, Km3TrackPoint>,
    ref: Km3TrackRef,
    path: String,
  ): Km3TrackPoint? {
    if (ref.collectionId != raw.collectionId) {
      issue(path, "TrackRef collection_id 必须属于当前会话")
      return null
    }
    val point = pointBySequence[ref.sequence]
    if (point == null) {
      issue(path, "TrackRef sequence 不存在")
    }
    return point
  }

  /**
   * Returns the inclusive sequence interval a section covers: from its start to one before the
   * next section's start, or to the route end for the last section. When several sections share an
   * ID, the first one is used. If the next section starts at the same sequence, the range is empty
   * and nothing falls inside it.
   */
  private fun sectionRange(raw: Km3RawCollection, sectionId: String): LongRange? {
    val index = raw.roadSections.indexOfFirst { it.roadSectionId == sectionId }
    if (index < 0) return null
    val start = raw.roadSections[index].startRef.sequence
    val nextStart = raw.roadSections.getOrNull(index + 1)?.startRef?.sequence
    return start..(
      if (nextStart != null) {
        nextStart - 1
      } else {
        raw.routeEndRef.sequence
      }
      )
  }

  /**
   * Checks snapshot-level annotations against the sessions: the adopted route intervals, lane
   * transitions, projects and crosswalks. Ordering checks compare positions along the adopted
   * route built by `buildRoutePosition`.
   */
  private fun validateAnnotations(
    snapshot: Km3CollectionSnapshot,
    markerIndex: Map<String, Pair<Km3RawCollection, Km3Marker>>,
    candidateIndex: Map<String, Pair<Km3RawCollection, Km3LaneChangeCandidate>>,
    issue: (String, String) -> Unit,
  ) {
    val annotations = snapshot.annotations
    if (!annotations.compositionConfirmed) {
      issue("annotations.composition_confirmed", "必须确认多会话/segment 组合")
    }
    if (annotations.routeUses.isEmpty()) {
      issue("annotations.route_uses", "至少需要一个采用区间")
    }
    // Position of every adopted track point along the whole selected route.
    val routePointPosition = buildRoutePosition(snapshot, annotations)
    annotations.routeUses.forEachIndexed { index, use ->
      val path = "annotations.route_uses[$index]"
      // A route use naming an unknown session is reported and skips its remaining checks.
      val raw = snapshot.rawCollections.find { it.collectionId == use.collectionId }
      if (raw == null) {
        issue("$path.collection_id", "采集会话不存在")
        return@forEachIndexed
      }
      val pointBySequence = raw.trackPoints.associateBy { it.sequence }
      val start = pointBySequence[use.startRef.sequence]
      val end = pointBySequence[use.endRef.sequence]
      if (use.startRef.collectionId != use.collectionId ||
        use.endRef.collectionId != use.collectionId ||
        start == null ||
        end == null
      ) {
        issue(path, "采用区间 TrackRef 无效")
      } else {
        // Start and end may be the same point; only a reversed interval is reported.
        if (start.segment != use.segment || end.segment != use.segment) {
          issue(path, "采用区间不能跨 segment")
        }
        if (use.startRef.sequence > use.endRef.sequence) {
          issue(path, "采用区间起点晚于终点")
        }
      }
    }

    // Null transitions are treated as an empty list.
    val transitions = annotations.laneTransitions.orEmpty()
    if (transitions.map { it.transitionId }.distinct().size != transitions.size) {
      issue("annotations.lane_transitions", "transition_id 重复")
    }
    // Valid transition ranges per collection, with the path of each transition.
    val transitionRanges = linkedMapOf<String, MutableList<Pair<LongRange, String>>>()
    transitions.forEachIndexed { index, transition ->
      val path = "annotations.lane_transitions[$index]"
      if (!transition.transitionId.isKm3Uuid()) {
        issue("$path.transition_id", "必须为 UUID v4")
      }
      val raw = snapshot.rawCollections.find { it.collectionId == transition.collectionId }
      if (raw == null) {
        issue("$path.collection_id", "采集会话不存在")
        return@forEachIndexed
      }
      // `requireOrdered` below resolves the same markers again under the paths `.start` and
      // `.end`. An unresolvable marker can therefore appear as two issues with different paths,
      // and `distinct()` does not merge them.
      val start = resolveAnchor(issue, markerIndex, snapshot, Km3AnnotationAnchor(transition.startMarkerId), "$path.start_marker_id")
      val end = resolveAnchor(issue, markerIndex, snapshot, Km3AnnotationAnchor(transition.endMarkerId), "$path.end_marker_id")
      requireOrdered(
        routePointPosition,
        issue,
        markerIndex,
        snapshot,
        Km3AnnotationAnchor(transition.startMarkerId),
        Km3AnnotationAnchor(transition.endMarkerId),
        path,
      )
      // An unresolved start or end makes the safe call null, which never equals the collection ID,
      // so this issue is reported as well.
      if (start?.first?.collectionId != transition.collectionId ||
        end?.first?.collectionId != transition.collectionId
      ) {
        issue(path, "渐变点位必须属于指定采集会话")
      }
      val startPoint = start?.second
      val endPoint = end?.second
      if (startPoint != null && endPoint != null) {
        if (startPoint.segment != endPoint.segment) {
          issue(path, "车道渐变不能跨轨迹 segment")
        }
        if (startPoint.sequence >= endPoint.sequence) {
          issue(path, "渐变终点必须晚于起点")
        }
        if (startPoint.sequence < endPoint.sequence) {
          transitionRanges.getOrPut(transition.collectionId) { mutableListOf() }
            .add((startPoint.sequence..endPoint.sequence) to path)
        }
      }
      val fromSection = raw.roadSections.indexOfFirst {
        it.roadSectionId == transition.fromRoadSectionId
      }
      val toSection = raw.roadSections.indexOfFirst {
        it.roadSectionId == transition.toRoadSectionId
      }
      if (fromSection < 0) {
        issue("$path.from_road_section_id", "变化前道路断面不存在")
      }
      if (toSection < 0) {
        issue("$path.to_road_section_id", "变化后道路断面不存在")
      }
      // The two sections must be adjacent in list order, with the target directly after the
      // source, and have the same lane width within 1e-6.
      if (fromSection >= 0 && toSection >= 0) {
        val from = raw.roadSections[fromSection]
        val to = raw.roadSections[toSection]
        if (toSection != fromSection + 1) {
          issue(path, "车道渐变只能连接相邻道路断面")
        }
        if ((from.laneWidthMeters - to.laneWidthMeters).absoluteValue > 1.0e-6) {
          issue(path, "车道渐变前后车道宽必须一致")
        }
        // `RIGHT_LANE_ADDED` expects one more lane, and every other kind expects one fewer. For
        // example, going from 2 to 3 lanes matches only `RIGHT_LANE_ADDED`.
        val expectedDelta = if (transition.kind == Km3LaneTransitionKind.RIGHT_LANE_ADDED) 1 else -1
        if (to.laneCount - from.laneCount != expectedDelta) {
          issue(
            path,
            "${transition.kind.displayName}必须对应车道数变化 ${if (expectedDelta > 0) "+1" else "-1"}",
          )
        }
        if (startPoint != null && endPoint != null) {
          // This is the last section, in list order, that starts at or before the transition
          // start. It relies on sections being sorted by start, which is checked per session.
          val activeBefore = raw.roadSections
            .lastOrNull { it.startRef.sequence <= startPoint.sequence }
          if (activeBefore?.roadSectionId != from.roadSectionId) {
            issue(path, "渐变起点不在变化前道路断面")
          }
          // Clamp before adding the terminal offset so the Long range boundary
          // does not overflow.
          val afterWindow = if (endPoint.sequence == Long.MAX_VALUE) {
            Long.MAX_VALUE
          } else {
            endPoint.sequence + 1L
          }
          // The target section must start after the transition start and no later than one point
          // past its end. With a start of 100 and an end of 120, starts from 101 to 121 pass.
          if (to.startRef.sequence <= startPoint.sequence || to.startRef.sequence > afterWindow) {
            issue(path, "变化后道路断面必须从渐变区间内或终点后的首个轨迹点开始")
          }
        }
      }
    }

    // The ranges are inclusive, so ranges that only touch, like 10..20 and 20..30, count as
    // overlapping. After sorting, each range is compared only with the next one.
    for ((_, ranges) in transitionRanges) {
      val sorted = ranges.sortedBy { it.first.first }
      sorted.zipWithNext().forEach { (left, right) ->
        if (right.first.first <= left.first.last) {
          issue(right.second, "车道渐变区间不能重叠")
        }
      }
    }

    val projectIds = annotations.projects.map { it.projectId }
    if (projectIds.distinct().size != projectIds.size) {
      issue("annotations.projects", "project_id 重复")
    }
    annotations.projects.forEachIndexed { index, project ->
      val path = "annotations.projects[$index]"
      if (!project.projectId.isKm3Uuid()) {
        issue("$path.project_id", "必须为 UUID v4")
      }
      if (project.templateSnapshot.name.isBlank()) {
        issue("$path.template_snapshot.name", "项目名称不能为空")
      }
      // Every non-null anchor is resolved once and reported under its own field name. The ordering
      // checks below resolve some anchors again under other paths.
      anchorEntries(project).forEach { (field, anchor) ->
        if (anchor != null) {
          resolveAnchor(issue, markerIndex, snapshot, anchor, "$path.$field")
        }
      }
      // Intersection projects need a start and an entry candidate, and must not set an end or
      // parking anchors. The stop line anchor may be present or absent, and no ordering is checked
      // for these kinds.
      when (project.kind) {
        Km3ProjectKind.LEFT_TURN,
        Km3ProjectKind.RIGHT_TURN,
        Km3ProjectKind.INTERSECTION_STRAIGHT,
        Km3ProjectKind.U_TURN,
          -> {
          if (project.startAnchor == null) {
            issue("$path.start_anchor", "路口项目缺少起点")
          }
          if (project.entryCandidateAnchor == null) {
            issue(
              "$path.entry_candidate_anchor",
              "路口项目必须有一个候选入口"
            )
          }
          if (project.endAnchor != null ||
            project.parkingStartAnchor != null ||
            project.parkingEndAnchor != null
          ) {
            issue(path, "路口项目包含不适用边界")
          }
        }

        // A pull-over's start, parking start and parking end must follow each other along the
        // route. `endAnchor` is not checked for this kind.
        Km3ProjectKind.PULL_OVER -> {
          if (project.startAnchor == null) {
            issue("$path.start_anchor", "靠边停车缺少项目起点")
          }
          if (project.parkingStartAnchor == null) {
            issue("$path.parking_start_anchor", "缺少停车开始点")
          }
          if (project.parkingEndAnchor == null) {
            issue("$path.parking_end_anchor", "缺少停车区域终点")
          }
          // When either anchor is null, `requireOrdered` reports nothing. The missing anchor is
          // reported by the checks above.
          requireOrdered(
            routePointPosition,
            issue,
            markerIndex = markerIndex,
            snapshot = snapshot,
            first = project.startAnchor,
            second = project.parkingStartAnchor,
            reference = "$path.start_to_parking",
          )
          requireOrdered(
            routePointPosition,
            issue,
            markerIndex = markerIndex,
            snapshot = snapshot,
            first = project.parkingStartAnchor,
            second = project.parkingEndAnchor,
            reference = "$path.parking_zone",
          )
        }

        else -> {
          if (project.startAnchor == null) {
            issue("$path.start_anchor", "项目缺少起点")
          }
          if (project.endAnchor == null) {
            issue("$path.end_anchor", "项目缺少终点")
          }
          requireOrdered(
            routePointPosition,
            issue,
            markerIndex = markerIndex,
            snapshot = snapshot,
            first = project.startAnchor,
            second = project.endAnchor,
            reference = path,
          )
        }
      }
      if (project.laneChangeCandidateIds.distinct().size != project.laneChangeCandidateIds.size) {
        issue("$path.lane_change_candidate_ids", "候选引用重复")
      }
      // The lookup uses the snapshot-wide candidate map, so a project may reference a candidate
      // from any session.
      project.laneChangeCandidateIds.forEach { candidateId ->
        val candidate = candidateIndex[candidateId]?.second
        if (candidate == null) {
          issue("$path.lane_change_candidate_ids", "候选不存在")
        } else if (candidate.status != Km3LaneCandidateStatus.CONFIRMED) {
          issue("$path.lane_change_candidate_ids", "只能关联已确认候选")
        }
      }
      // Only LANE_CHANGE and OVERTAKING may list candidates. OVERTAKING must list at least one,
      // while LANE_CHANGE may list none.
      if (project.kind == Km3ProjectKind.OVERTAKING && project.laneChangeCandidateIds.isEmpty()) {
        issue(
          "$path.lane_change_candidate_ids",
          "超车必须关联一个或多个变道候选"
        )
      }
      if ((
          project.kind != Km3ProjectKind.LANE_CHANGE &&
            project.kind != Km3ProjectKind.OVERTAKING
          ) && project.laneChangeCandidateIds.isNotEmpty()
      ) {
        issue("$path.lane_change_candidate_ids", "该项目不应关联变道候选")
      }
    }

    val crosswalkIds = annotations.crosswalks.map { it.crosswalkId }
    if (crosswalkIds.distinct().size != crosswalkIds.size) {
      issue("annotations.crosswalks", "crosswalk_id 重复")
    }
    annotations.crosswalks.forEachIndexed { index, crosswalk ->
      val path = "annotations.crosswalks[$index]"
      if (!crosswalk.crosswalkId.isKm3Uuid()) {
        issue("$path.crosswalk_id", "必须为 UUID v4")
      }
      // A crosswalk with a missing anchor gets this issue. The ordering check below then stays
      // silent.
      if (crosswalk.startAnchor == null || crosswalk.endAnchor == null) {
        issue(path, "斑马线必须闭合")
      }
      requireOrdered(
        routePointPosition,
        issue,
        markerIndex = markerIndex,
        snapshot = snapshot,
        first = crosswalk.startAnchor,
        second = crosswalk.endAnchor,
        reference = path,
      )
    }
  }

  /**
   * Resolves an anchor to its session and track point, and returns null on a null anchor or any
   * failed step. Exactly one of `markerId` and `trackRef` must be set. A marker anchor uses the
   * session that owns the marker, and a track reference anchor uses the session it names.
   */
  private fun resolveAnchor(
    issue: (String, String) -> Unit,
    markerIndex: Map<String, Pair<Km3RawCollection, Km3Marker>>,
    snapshot: Km3CollectionSnapshot,
    anchor: Km3AnnotationAnchor?,
    path: String,
  ): Pair<Km3RawCollection, Km3TrackPoint>? {
    if (anchor == null) return null
    // The two null tests are equal when both are null or both are set, and each of those cases is
    // rejected.
    if ((anchor.markerId == null) == (anchor.trackRef == null)) {
      issue(path, "anchor 必须且只能引用 marker_id 或 TrackRef")
      return null
    }
    val reference = if (anchor.markerId != null) {
      val owned = markerIndex[anchor.markerId]
      if (owned == null) {
        issue(path, "marker_id 不存在")
        return null
      }
      val trackRef = owned.second.trackRef
      if (trackRef == null) {
        issue(path, "marker 尚未绑定")
        return null
      }
      owned.first to trackRef
    } else {
      // The check above guarantees `trackRef` is set when `markerId` is null, so this cannot
      // throw.
      val trackRef = requireNotNull(anchor.trackRef)
      val raw = snapshot.rawCollections.find { it.collectionId == trackRef.collectionId }
      if (raw == null) {
        issue(path, "TrackRef collection_id 不存在")
        return null
      }
      raw to trackRef
    }
    val point = reference.first.trackPoints.firstOrNull {
      it.sequence == reference.second.sequence
    }
    if (point == null) {
      issue(path, "TrackRef sequence 不存在")
    } else if (point.usage != Km3TrackUsage.TRACK_AND_PROJECT) {
      // The issue is reported, but the resolved point is still returned.
      issue(path, "编辑对象只能锚定合格主轨迹点")
    }
    return if (point != null) reference.first to point else null
  }

  /**
   * Reports when two anchors are not both inside adopted route intervals, or when the first lies
   * later on the route than the second. Equal positions pass, so both anchors may name the same
   * point.
   */
  private fun requireOrdered(
    routePointPosition: Map<Pair<String, Long>, Long>,
    issue: (String, String) -> Unit,
    markerIndex: Map<String, Pair<Km3RawCollection, Km3Marker>>,
    snapshot: Km3CollectionSnapshot,
    first: Km3AnnotationAnchor?,
    second: Km3AnnotationAnchor?,
    reference: String,
  ) {
    val firstPoint = resolveAnchor(issue, markerIndex, snapshot, first, "$reference.start")
    val secondPoint = resolveAnchor(issue, markerIndex, snapshot, second, "$reference.end")
    if (firstPoint != null && secondPoint != null) {
      val firstIndex = routePointPosition[firstPoint.first.collectionId to firstPoint.second.sequence]
      val secondIndex = routePointPosition[secondPoint.first.collectionId to secondPoint.second.sequence]
      if (firstIndex == null || secondIndex == null) {
        issue(reference, "边界不在已确认的采用区间内")
      } else if (firstIndex > secondIndex) {
        issue(reference, "边界顺序错误")
      }
    }
  }

  /**
   * Assigns consecutive positions to the points of each route use, in the order the uses are
   * listed. For example, a use covering sequences 1..3 of one session gives positions 0, 1 and 2,
   * and a following use covering 10..11 of another session gives 3 and 4. A use naming an unknown
   * session adds no positions, and points in the range but on another segment are skipped.
   */
  private fun buildRoutePosition(
    snapshot: Km3CollectionSnapshot,
    annotations: Km3Annotations,
  ): Map<Pair<String, Long>, Long> {
    val positions = linkedMapOf<Pair<String, Long>, Long>()
    var positionIndex = 0L
    annotations.routeUses.forEach { route ->
      val raw = snapshot.rawCollections.find { it.collectionId == route.collectionId } ?: return@forEach
      raw.trackPoints.asSequence()
        .filter {
          it.segment == route.segment &&
            route.startRef.sequence <= it.sequence &&
            it.sequence <= route.endRef.sequence
        }
        .forEach { point ->
          positions.putIfAbsent(route.collectionId to point.sequence, positionIndex)
          positionIndex += 1
        }
    }
    return positions
  }

  /**
   * The field names become issue path suffixes for the six project anchors.
   */
  private fun anchorEntries(project: Km3ProjectAnnotation): List<Pair<String, Km3AnnotationAnchor?>> =
    listOf(
      "start_anchor" to project.startAnchor,
      "end_anchor" to project.endAnchor,
      "stop_line_anchor" to project.stopLineAnchor,
      "entry_candidate_anchor" to project.entryCandidateAnchor,
      "parking_start_anchor" to project.parkingStartAnchor,
      "parking_end_anchor" to project.parkingEndAnchor,
    )

  private fun String.isKm3Uuid(): Boolean = runCatching {
    requireKm3Uuid(this)
  }.isSuccess
}
