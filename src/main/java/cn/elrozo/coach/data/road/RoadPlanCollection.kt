/*
 * Validates, repairs and queries road-plan drafts, and converts accepted location samples into
 * stored track points. The main track is the first GROUP feature. Exam-project points and anchors
 * are located on it in two ways: project points by a fingerprint lookup through
 * uniqueTrackIndexes, and anchors by the nearest timestamp through nearestTrackPointIndex.
 * requireValidStoredDraft enforces every structural rule that the other helpers rely on, such as
 * sort equal to position, unique fingerprints and role order. The draft-changing helpers hold no
 * state of their own; they return copies made with copy().
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.location.AcceptedLocationSample
import cn.elrozo.coach.location.LocationSampleQuality
import cn.elrozo.coach.location.LocationSampleUsage
import cn.elrozo.coach.location.LocationSelectionSnapshot
import cn.elrozo.coach.location.LocationSelectionState
import java.util.UUID
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Fallback used by recovered when a stored reaction delay falls outside the inclusive range below.
 */
const val DEFAULT_REACTION_DELAY_MILLIS = 300L

/**
 * Inclusive lower bound, checked both in validation and in recovered.
 */
const val MIN_REACTION_DELAY_MILLIS = 100L

const val MAX_REACTION_DELAY_MILLIS = 1_000L

/**
 * 验证已存储草稿的全部边界，任一项不满足时抛出 IllegalArgumentException。
 */
fun RoadPlanDraft.requireValidStoredDraft(expectedId: Long): RoadPlanDraft {
    // The ID must equal the caller's expected value and be positive. On success the same draft is
    // returned, so the call can be chained.
    require(id == expectedId && id > 0L) { "草稿 ID 与文件名不一致" }
    // Matched with ROAD_UUID_PATTERN, which is case-insensitive.
    require(clientCreateId.matches(ROAD_UUID_PATTERN)) { "草稿创建标识不是 UUID" }
    require(subject == 2 || subject == 3) { "草稿科目无效" }
    require(fieldId > 0L) { "草稿考场无效" }
    // Length is counted in code points, so a character stored as a surrogate pair counts once
    // toward the limit of 80.
    require(name.isNotBlank() && name.codePointCount(0, name.length) <= 80) { "草稿名称无效" }
    require(startLabel.codePointCount(0, startLabel.length) <= 255) { "草稿起点描述无效" }
    require(version >= 0) { "草稿版本无效" }
    require(localRevision >= 0L) { "草稿本地版本无效" }
    require(status == "draft" || status == "completed") { "草稿状态无效" }
    require(intent in RoadCollectionIntent.entries) { "草稿采集状态无效" }
    require(reactionDelayMillis in MIN_REACTION_DELAY_MILLIS..MAX_REACTION_DELAY_MILLIS) { "草稿反应延时无效" }
    require(distanceMeters.isFinite() && distanceMeters >= 0.0) { "草稿里程无效" }
    // The display origin is all-or-nothing: both coordinates are present or both are null.
    require((displayOriginLatitude == null) == (displayOriginLongitude == null)) { "草稿显示原点不完整" }
    displayOriginLatitude?.let { latitude ->
        require(latitude.isFinite() && latitude in -90.0..90.0) { "草稿显示纬度无效" }
    }
    displayOriginLongitude?.let { longitude ->
        require(longitude.isFinite() && longitude in -180.0..180.0) { "草稿显示经度无效" }
    }
    // There are two caps: at most 200 features, and at most 10,000 points across all of them. The
    // sum is taken as Long so that adding many lists cannot overflow.
    require(features.size <= MAX_STORED_FEATURES) { "道路要素超过上限" }
    val pointCount = features.sumOf { it.points.size.toLong() }
    require(pointCount <= MAX_STORED_POINTS) { "线路总点数超过上限" }
    require(features.map(RoadFeature::clientId).distinct().size == features.size) { "道路要素标识重复" }
    // Two lookups are built from the main track. The legacy lookup ignores the segment number and
    // the exact lookup includes it. A fingerprint that appears more than once maps to null, so it
    // never counts as a match.
    val mainTrackDraft = features.firstOrNull { it.type == RoadFeatureType.GROUP }
    val mainTrackPoints = mainTrackDraft?.points.orEmpty()
    val legacyMainTrackIndexes = mainTrackPoints.uniqueTrackIndexes(includeSegment = false)
    val exactMainTrackIndexes = mainTrackPoints.uniqueTrackIndexes(includeSegment = true)
    // Each feature's sort must equal its list position, so features.size is the next valid sort.
    features.forEachIndexed { index, feature ->
        require(feature.clientId.matches(ROAD_UUID_PATTERN)) { "道路要素标识不是 UUID" }
        require(feature.sort == index) { "道路要素顺序无效" }
        require(feature.type in RoadFeatureType.entries) { "道路要素类型无效" }
        require(feature.name.isNotBlank() && feature.name.codePointCount(0, feature.name.length) <= 80) { "道路要素名称无效" }
        require(feature.points.size <= MAX_STORED_POINTS_PER_FEATURE) { "单个道路要素点数超过上限" }
        // Only ROAD_SIGN and EXAM_PROJECT carry a template, and they must carry one.
        val requiresTemplate = feature.type in SINGLE_TYPES
        require((feature.template != null) == requiresTemplate) {
            if (requiresTemplate) "单点要素模板缺失" else "该道路要素不能携带模板"
        }
        feature.template?.let { template ->
            require(template.itemId > 0) { "道路要素模板项目无效" }
            require(template.name.isNotBlank() && template.name.codePointCount(0, template.name.length) <= 80) {
                "道路要素模板名称无效"
            }
            require(
                template.functionName.isNotBlank() &&
                    template.functionName.codePointCount(0, template.functionName.length) <= 80,
            ) { "道路要素模板函数无效" }
            require(
                template.startText.codePointCount(0, template.startText.length) <= 500 &&
                    template.middleText.codePointCount(0, template.middleText.length) <= 500 &&
                    template.endText.codePointCount(0, template.endText.length) <= 500,
            ) { "道路要素模板播报文本过长" }
            template.middleDelayedMeters?.let { meters ->
                require(meters.isFinite() && meters in 0.0..1_000.0) { "道路要素模板中段距离无效" }
            }
            template.endDelayedMeters?.let { meters ->
                require(meters.isFinite() && meters in 0.0..1_000.0) { "道路要素模板末段距离无效" }
            }
            require(template.soundPosition in 0..2) { "道路要素模板声音位置无效" }
            // For an exam project, the feature name must equal its template name exactly.
            if (feature.type == RoadFeatureType.EXAM_PROJECT) require(feature.name == template.name) { "考试项目名称与模板不一致" }
        }
        if (feature.type == RoadFeatureType.EXAM_PROJECT) {
            val projectRoles = feature.points.map { point -> point.role }
            // A project uses roles only when every point has a non-null role. This is also true
            // for an empty point list, and then the start requirement can only be met by a start
            // anchor.
            val hasRoleAnchors = projectRoles.all { role -> role != null }
            if (hasRoleAnchors) {
                require(
                    projectRoles.all { role ->
                        role != null && role.length <= MAX_PROJECT_POINT_ROLE_LENGTH &&
                            PROJECT_POINT_ROLE_PATTERN.matches(role)
                    } &&
                        projectRoles.distinct().size == projectRoles.size,
                ) { "考试项目点位角色无效或重复" }
                // The start can be a point with role "start", or an anchor on this project whose
                // pointRole is "start".
                require(
                    "start" in projectRoles || anchors.any { anchor ->
                        anchor.projectClientId == feature.clientId &&
                            anchor.pointRole == "start"
                    },
                ) { "考试项目缺少开始点" }
            } else {
                // Without roles, a project is a legacy single point. A mix of role and role-less
                // points ends up here and fails unless it has exactly one point.
                require(feature.points.size == 1) { "旧单点项目不能混合角色点位" }
            }
            // Role-based projects match track points on the exact fingerprint, segment included.
            // Legacy projects match while ignoring the segment.
            val mainTrackIndexes = if (hasRoleAnchors) exactMainTrackIndexes else legacyMainTrackIndexes
            val projectPointIndexes = feature.points.map { point ->
                mainTrackIndexes[point.trackFingerprint(includeSegment = hasRoleAnchors)]
            }
            // A null index means the fingerprint was missing from the main track or appears there
            // more than once.
            require(projectPointIndexes.all { index -> index != null }) { "考试项目点必须唯一匹配主轨迹点" }
            val indexes = projectPointIndexes.map { index -> requireNotNull(index) }
            // A main-track point without a bearing skips this check. If it has one, the project
            // point must carry the same bearing, within BEARING_MATCH_EPSILON.
            indexes.zip(feature.points).forEach { (index, projectPoint) ->
                val trackBearing = mainTrackPoints[index].bearingDegrees ?: return@forEach
                val projectBearing = projectPoint.bearingDegrees
                requireNotNull(projectBearing) { "主轨迹有方向角时，考试项目方向角必须一致" }
                require(BEARING_MATCH_EPSILON >= abs(projectBearing - trackBearing)) {
                    "主轨迹有方向角时，考试项目方向角必须一致"
                }
            }
            if (hasRoleAnchors) {
                // Track indexes may repeat but must not go down. The strict start-before-end rule
                // is enforced separately by requireProjectRoleOrder.
                indexes.zipWithNext().forEach { (current, next) ->
                    require(current <= next) { "考试项目点位未按主轨迹顺序排列" }
                }
                requireProjectRoleOrder(feature.points, indexes)
            }
        } else {
            require(feature.points.all { point -> point.role == null }) { "非考试项目不能携带点位角色" }
        }
        if (feature.type == RoadFeatureType.ROAD_SIGN) require(feature.points.size <= 1) { "标志图点数无效" }
        // Tracks the source key seen first in each segment. Segment numbers start at 0 and never
        // go down within a feature.
        val segmentSources = mutableMapOf<Int, String>()
        var previousSegment = -1
        feature.points.forEach { point ->
            require(point.segment >= 0) { "轨迹分段无效" }
            require(point.segment >= previousSegment) { "轨迹分段顺序无效" }
            previousSegment = point.segment
            require(point.lat.isFinite() && point.lat in -90.0..90.0) { "轨迹纬度无效" }
            require(point.lng.isFinite() && point.lng in -180.0..180.0) { "轨迹经度无效" }
            require(point.timeMs > 0L) { "轨迹时间无效" }
            require(point.source == "gps" || point.source == "rtk") { "轨迹来源无效" }
            require(point.usage == "track_only" || point.usage == "track_and_project") { "轨迹用途无效" }
            val qualityKey = "${point.source}:${point.fixType}:${point.usage}"
            // Only gps:GPS and rtk:FIX may be used for projects. FLOAT, DGPS, SINGLE and DR points
            // must be track_only.
            require(qualityKey in VALID_STORED_POINT_COMBINATIONS) { "轨迹来源、质量或用途组合无效" }
            // On the main track a segment may mix fix types and usages but not sources. Other
            // features must keep the whole source:fixType:usage key constant within a segment. For
            // example, on the main track gps followed by rtk in segment 0 fails.
            val sourceKey = if (feature.type == RoadFeatureType.GROUP) point.source else qualityKey
            // putIfAbsent returns the earlier key, or null for a segment's first point, so any
            // value that differs from this point's key rejects the draft.
            require(segmentSources.putIfAbsent(point.segment, sourceKey).let { it == null || it == sourceKey }) {
                "同一轨迹分段混合了不兼容的定位点"
            }
            point.accuracyMeters?.let { accuracy -> require(accuracy.isFinite() && accuracy >= 0.0) { "轨迹水平精度无效" } }
            point.speedMetersPerSecond?.let { speed -> require(speed.isFinite() && speed >= 0.0) { "轨迹速度无效" } }
            point.bearingDegrees?.let { bearing -> require(bearing.isFinite() && bearing >= 0.0 && bearing < 360.0) { "轨迹方向角无效" } }
            point.satellitesUsed?.let { require(it >= 0) { "轨迹卫星数无效" } }
            point.hdop?.let { require(it.isFinite() && it >= 0.0) { "轨迹 HDOP 无效" } }
            point.correctionAgeSeconds?.let { age -> require(age.isFinite() && age >= 0.0) { "轨迹差分龄期无效" } }
            // GPS points must not carry a correction age. FIX and FLOAT points must carry one of
            // at most 5 seconds.
            require(point.source != "gps" || point.correctionAgeSeconds == null) { "GPS 点携带了差分龄期" }
            if (point.fixType in setOf("FIX", "FLOAT")) {
                require(point.correctionAgeSeconds != null && point.correctionAgeSeconds <= 5.0) { "RTK 差分龄期超限" }
            }
            // FLOAT points also need an accuracy of at most 1 m and an HDOP of at most 1.5. Null
            // values fail.
            if (point.fixType == "FLOAT") {
                require(
                    point.accuracyMeters != null &&
                        point.accuracyMeters <= 1.0 &&
                        point.hdop != null &&
                        point.hdop <= 1.5,
                ) { "FLOAT 质量超限" }
            }
            // Degraded RTK fixes are accepted only with an accuracy of 10 m or better.
            if (point.fixType in setOf("DGPS", "SINGLE", "DR")) {
                require(point.accuracyMeters != null && point.accuracyMeters <= 10.0) { "降级 RTK 精度超限" }
            }
            // Combined with the allowed combinations, single-point features can hold only gps:GPS
            // or rtk:FIX points.
            if (feature.type in setOf(RoadFeatureType.ROAD_SIGN, RoadFeatureType.EXAM_PROJECT)) {
                require(point.usage == "track_and_project") { "单点要素不能使用降级轨迹点" }
            }
            if (feature.type == RoadFeatureType.EXAM_PROJECT) {
                // Every exam-project point needs a bearing, even where the main track has none.
                requireNotNull(point.bearingDegrees) { "考试项目方向角缺失" }
            }
        }
    }
    require(anchors.map(RoadAnchor::id).distinct().size == anchors.size) { "锚点标识重复" }
    anchors.forEach { anchor ->
        require(anchor.id.isNotBlank()) { "锚点标识缺失" }
        require(
            anchor.pressElapsedRealtimeNanos >= 0L &&
                anchor.pressTimeMs >= 0L &&
                anchor.targetTimeMs >= 0L,
        ) { "锚点时间无效" }
        // projectClientId and pointRole are both set or both null.
        require((anchor.projectClientId == null) == (anchor.pointRole == null)) { "锚点项目关联不完整" }
        // A project-linked anchor stands in for a role point that has not been placed. The role
        // must be known, the project must exist, and no point may already hold that role.
        anchor.projectClientId?.let { projectClientId ->
            require(anchor.pointRole in KNOWN_ANCHOR_POINT_ROLES) { "锚点点位角色无效" }
            val project = features.firstOrNull { feature ->
                feature.clientId == projectClientId && feature.type == RoadFeatureType.EXAM_PROJECT
            }
            requireNotNull(project) { "锚点关联的考试项目不存在" }
            require(project.points.none { point -> point.role == anchor.pointRole }) { "锚点角色点位已经存在" }
        }
    }
    // Each project may have at most one anchor per role.
    val anchoredProjectRoles = anchors.mapNotNull { anchor ->
        anchor.projectClientId?.let { projectClientId -> projectClientId to anchor.pointRole }
    }
    require(anchoredProjectRoles.distinct().size == anchoredProjectRoles.size) { "考试项目存在重复角色锚点" }
    // The active project must be an existing exam project. It must not be legacy, must have no end
    // point or end anchor, and must have a start point or start anchor.
    activeProjectId?.let { activeId ->
        val project = features.firstOrNull { feature ->
            feature.clientId == activeId && feature.type == RoadFeatureType.EXAM_PROJECT
        }
        requireNotNull(project) { "当前考试项目不存在" }
        require(!project.resolveProjectPoints().legacySinglePoint) { "旧单点项目不能处于待结束状态" }
        require(
            project.resolveProjectPoints().end == null &&
                !hasTypedAnchor(activeId, "end"),
        ) { "已标记结束点的项目不能处于活动状态" }
        require(
            project.resolveProjectPoints().start != null ||
                hasTypedAnchor(activeId, "start"),
        ) { "当前考试项目缺少开始点" }
    }
    // selectionState is limited by UTF-16 length here, not by code points.
    require(selectionState.length <= 2_000) { "草稿定位状态无效" }
    return this
}

/**
 * In legacy form the project has exactly one role-less point, which is used as the start. The
 * broadcast point falls back to the start, so points [start, end] resolve to broadcast = start.
 * The call throws for non-project features.
 */
fun RoadFeature.resolveProjectPoints(): RoadProjectPoints {
    require(type == RoadFeatureType.EXAM_PROJECT) {
        "只有考试项目包含角色点位"
    }
    val legacyPoint = points.singleOrNull()?.takeIf { point -> point.role == null }
    val start = legacyPoint ?: points.firstOrNull { point -> point.role == "start" }
    return RoadProjectPoints(
        start = start,
        broadcast = points.firstOrNull { point -> point.role == "broadcast" } ?: start,
        end = points.firstOrNull { point -> point.role == "end" },
        legacySinglePoint = legacyPoint != null,
    )
}

/**
 * Each call resolves the project's points again. An unknown role gives null.
 */
fun RoadFeature.pointForRole(
    role: String,
): RoadFeaturePoint? = when (role) {
    "start" -> resolveProjectPoints().start
    "broadcast" -> resolveProjectPoints().broadcast
    "end" -> resolveProjectPoints().end
    else -> null
}

/** 将考试项目字典项转换为可写入草稿的单点模板。 */
fun RoadProjectItem.toFeatureTemplate(): RoadFeatureTemplate {
    // The dictionary ID is a string. If it is not a valid Int, checkNotNull throws
    // IllegalStateException.
    val checkedId = checkNotNull(id.toIntOrNull()) {
        "项目字典 ID 无效"
    }
    return RoadFeatureTemplate(
        itemId = checkedId,
        name = name,
        functionName = functionName,
        startText = startText,
        middleText = middleText,
        endText = endText,
        middleDelayedMeters = middleDelayedMeters,
        endDelayedMeters = endDelayedMeters,
    )
}

/** 标志图和考试项目是单点要素，其余要素为连续要素。 */
fun RoadFeatureType.isContinuous(): Boolean = this !in SINGLE_TYPES

/** 仅累加主轨迹相邻且同段的线段，返回米为单位的确定性距离。 */
fun roadPlanDistance(features: List<RoadFeature>): Double {
    // Every GROUP feature is summed. A pair of points that crosses a segment boundary adds 0, so
    // for segments 0, 0, 1 only the first pair counts.
    return features
        .asSequence()
        .filter { feature -> feature.type == RoadFeatureType.GROUP }
        .sumOf { feature ->
            feature.points.zipWithNext().sumOf { (start, end) ->
                if (start.segment != end.segment) {
                    0.0
                } else {
                    // Great-circle distance between consecutive points of the same segment.
                    roadPointDistance(
                        start.lat,
                        start.lng,
                        end.lat,
                        end.lng,
                    )
                }
            }
        }
}

/** 恢复草稿时把进行中的采集状态降级为暂停态，并重新计算里程。 */
internal fun RoadPlanDraft.recovered(): RoadPlanDraft {
    // If reading a list throws, recovery goes on with an empty list instead of failing.
    val validFeatures = runCatching { features }.getOrDefault(emptyList())
    val validAnchors = runCatching { anchors }.getOrDefault(emptyList())
    val recoveredMainTrackId = validFeatures.firstOrNull { feature ->
        feature.type == RoadFeatureType.GROUP
    }?.clientId
    // Terminal or conflict intents are kept. Any other intent becomes PAUSED when a main track
    // exists and NO_SELECTION otherwise.
    val recoveredIntent = when (intent) {
        RoadCollectionIntent.COMPLETING,
        RoadCollectionIntent.COMPLETED,
        RoadCollectionIntent.CONFLICT,
            -> intent
        else -> {
            if (recoveredMainTrackId == null) {
                RoadCollectionIntent.NO_SELECTION
            } else {
                RoadCollectionIntent.PAUSED
            }
        }
    }
    // The active project is cleared, the main track becomes current, and distance is recomputed. A
    // delay of 50, for example, becomes 300. localRevision is left unchanged.
    return copy(
        features = validFeatures,
        anchors = validAnchors,
        reactionDelayMillis = reactionDelayMillis.takeIf { delay ->
            delay in MIN_REACTION_DELAY_MILLIS..MAX_REACTION_DELAY_MILLIS
        } ?: DEFAULT_REACTION_DELAY_MILLIS,
        intent = recoveredIntent,
        currentFeatureId = recoveredMainTrackId,
        activeProjectId = null,
        distanceMeters = roadPlanDistance(validFeatures),
    )
}

/** 确保草稿带有主轨迹；已有主轨迹时只把它设为当前主轨迹。 */
internal fun RoadPlanDraft.ensureMainTrack(): RoadPlanDraft {
    // With an existing main track only currentFeatureId changes, and localRevision is not bumped.
    mainTrack?.let { existing ->
        return copy(currentFeatureId = existing.clientId)
    }
    // Appending at sort = features.size keeps sort equal to position, as validation requires.
    val newFeature = RoadFeature(
        clientId = UUID.randomUUID().toString(),
        sort = features.size,
        type = RoadFeatureType.GROUP,
        name = "主轨迹",
    )
    val nextFeatures = features + newFeature
    // NO_SELECTION moves to PAUSED and every other intent is kept. Because the content changed,
    // localRevision is incremented.
    return copy(
        features = nextFeatures,
        intent = intent.takeUnless { current ->
            current == RoadCollectionIntent.NO_SELECTION
        } ?: RoadCollectionIntent.PAUSED,
        currentFeatureId = newFeature.clientId,
        selectionState = "主轨迹已创建，点击开始",
        localRevision = localRevision + 1L,
    )
}

/** 判断时间与经纬度相同的轨迹点是否已经属于项目点。 */
internal fun RoadPlanDraft.hasProjectAt(point: RoadFeaturePoint): Boolean = features.any { feature ->
    feature.type == RoadFeatureType.EXAM_PROJECT &&
        feature.points.any { existing ->
            existing.timeMs == point.timeMs &&
                existing.lat == point.lat &&
                existing.lng == point.lng
        }
}

/** 判断该轨迹点是否已是某个锚点的吸附点。 */
internal fun RoadPlanDraft.hasAnchorAt(point: RoadFeaturePoint): Boolean = anchors.any { anchor ->
    val snapped = snappedPoint(anchor)
    // Compares time and coordinates by exact Double equality, with no tolerance.
    snapped != null &&
        snapped.timeMs == point.timeMs &&
        snapped.lat == point.lat &&
        snapped.lng == point.lng
}

/** 判断考试项目的某个角色锚点是否已经登记。 */
internal fun RoadPlanDraft.hasTypedAnchor(projectClientId: String, role: String): Boolean {
    // Matches on the project and role only. Whether the anchor snaps to the track is not checked.
    return anchors.any { anchor ->
        anchor.projectClientId == projectClientId && anchor.pointRole == role
    }
}

/**
 * Orders role points by their main-track index, using the exact fingerprint with the segment
 * included. It throws IllegalArgumentException if any point is unmatched or ambiguous, or if the
 * resulting role order is invalid.
 */
internal fun RoadPlanDraft.sortByTrackOrder(points: List<RoadFeaturePoint>): List<RoadFeaturePoint> {
    val trackPoints = mainTrack?.points.orEmpty()
    val indexesByExactPoint = trackPoints.uniqueTrackIndexes(includeSegment = true)
    // A missing key gives null from get, and so does a duplicated key. After this check, getValue
    // cannot fail.
    points.forEach { point ->
        require(indexesByExactPoint[point.trackFingerprint()] != null) {
            "考试项目点必须唯一匹配主轨迹点"
        }
    }
    val ordered = points.sortedWith(
        compareBy { point ->
            requireNotNull(indexesByExactPoint.getValue(point.trackFingerprint()))
        },
    )
    val orderedIndexes = ordered.map { point ->
        requireNotNull(indexesByExactPoint.getValue(point.trackFingerprint()))
    }
    requireProjectRoleOrder(ordered, orderedIndexes)
    return ordered
}

/** 开始点必须早于结束点，播报点不能晚于结束点。 */
private fun requireProjectRoleOrder(
    points: List<RoadFeaturePoint>,
    trackIndexes: List<Int>,
) {
    // Points without a role are dropped. If a role repeats, toMap keeps its last index.
    val rolePositions = points
        .zip(trackIndexes)
        .mapNotNull { (point, index) -> point.role?.let { role -> role to index } }
        .toMap()
    val start = rolePositions["start"]
    val broadcast = rolePositions["broadcast"]
    val end = rolePositions["end"]
    // start must be strictly before end, so start 5 with end 5 fails. A broadcast equal to end is
    // allowed.
    require(start == null || end == null || start < end) { "考试项目开始点必须早于结束点" }
    require(broadcast == null || end == null || broadcast <= end) { "考试项目播报点不能晚于结束点" }
}

/** 返回锚点在主轨迹上的吸附点，无法吸附时返回 null。 */
fun RoadPlanDraft.snappedPoint(anchor: RoadAnchor): RoadFeaturePoint? {
    // Returns null when there is no main track or the nearest point is too far away in time.
    val points = mainTrack?.points.orEmpty()
    val index = anchor.autoSnapPointIndex(points)
    return index?.let(points::get)
}

/**
 * Same snapping as snappedPoint, but returns the index instead of the point.
 */
fun RoadPlanDraft.snappedPointIndex(anchor: RoadAnchor): Int? {
    return anchor.autoSnapPointIndex(mainTrack?.points.orEmpty())
}

/**
 * Automatic-start anchors get a fixed suggestion that depends on the subject.
 */
fun RoadPlanDraft.anchorSuggestions(anchor: RoadAnchor): List<String> {
    if (anchor.automaticStart) {
        return listOf(if (subject == 2) "倒车入库" else "起步")
    }
    val points = mainTrack?.points.orEmpty()
    // With no snappable track point there are no suggestions.
    val index = anchor.autoSnapPointIndex(points) ?: return listOf()
    val speed = points[index].speedMetersPerSecond ?: 0.0
    // Peak speed over up to three points just before the snap point. A missing speed counts as 0.
    val recentSpeed = points
        .take(index)
        .takeLast(3)
        .maxOfOrNull { point -> point.speedMetersPerSecond ?: 0.0 }
        ?: 0.0
    // A stop (at most 0.5 m/s) after moving faster than 1 m/s, on one of the last two track
    // points, suggests pulling over.
    if (speed <= MOVING_SPEED_MPS && recentSpeed > 1.0 && index >= points.lastIndex - 1) {
        return listOf("靠边停车")
    }
    // Bearings are sampled two points on either side, clamped to the ends of the track.
    val before = points.getOrNull((index - 2).coerceAtLeast(0))?.bearingDegrees
    val after = points.getOrNull((index + 2).coerceAtMost(points.lastIndex))?.bearingDegrees
    if (isValidBearing(before) && isValidBearing(after)) {
        // The difference is normalized to [-180, 180). For example, before 350 and after 20 gives
        // (20−350+540)%360−180 = 30, which reads as a right turn.
        val delta = (after!! - before!! + 540.0) % 360.0 - 180.0
        return when {
            // A change of 120° or more either way is a U-turn. Otherwise ±30° separates the turns
            // from straight driving.
            abs(delta) >= 120.0 -> listOf("掉头")
            delta >= 30.0 -> listOf("右转")
            delta <= -30.0 -> listOf("左转")
            else -> listOf("直线行驶", "路口直行")
        }
    }
    return listOf("直线行驶", "路口直行")
}

/**
 * Non-project features keep their order and come first. Projects follow, sorted by the track index
 * of their start point. sort is renumbered to match the new positions.
 */
internal fun List<RoadFeature>.projectsInTrackOrder(): List<RoadFeature> {
    val indexesByExactPoint = mainTrackIndexes(includeSegment = true)
    val indexesByLegacyPoint = mainTrackIndexes(includeSegment = false)
    val groups = filterNot { feature -> feature.type == RoadFeatureType.EXAM_PROJECT }
    val exams = filter { feature -> feature.type == RoadFeatureType.EXAM_PROJECT }
        .sortedBy { feature ->
            val projectPoints = feature.resolveProjectPoints()
            val startPoint = projectPoints.start
            if (startPoint == null) {
                // Projects without a start, or with an unmatched start, go to the end. Because
                // sortedBy is stable, they keep their relative order there.
                Int.MAX_VALUE
            } else {
                val indexes = if (projectPoints.legacySinglePoint) {
                    indexesByLegacyPoint
                } else {
                    indexesByExactPoint
                }
                indexes[startPoint.trackFingerprint(
                    includeSegment = !projectPoints.legacySinglePoint,
                )] ?: Int.MAX_VALUE
            }
        }
    return (groups + exams).mapIndexed { index, feature ->
        feature.copy(sort = index)
    }
}

/**
 * Uses the first GROUP feature. With no main track the map is empty.
 */
private fun List<RoadFeature>.mainTrackIndexes(
    includeSegment: Boolean,
): Map<RoadTrackPointFingerprint, Int?> {
    return firstOrNull { feature ->
        feature.type == RoadFeatureType.GROUP
    }?.points.orEmpty().uniqueTrackIndexes(includeSegment)
}

/** 指纹只出现一次的点映射到其下标，重复出现的指纹映射到 null。 */
private fun List<RoadFeaturePoint>.uniqueTrackIndexes(
    includeSegment: Boolean,
): Map<RoadTrackPointFingerprint, Int?> {
    // For fingerprints A, B, A the result is A→null and B→1. A third A stays null because
    // containsKey is already true.
    val result = mutableMapOf<RoadTrackPointFingerprint, Int?>()
    forEachIndexed { index, point ->
        val key = point.trackFingerprint(includeSegment)
        result[key] = if (result.containsKey(key)) null else index
    }
    return result
}

/**
 * Bearing and role are left out, so a project point that copies a track point still matches it.
 * Bearing is compared separately during validation.
 */
private fun RoadFeaturePoint.trackFingerprint(includeSegment: Boolean = true): RoadTrackPointFingerprint {
    return RoadTrackPointFingerprint(
        segment = if (includeSegment) segment else null,
        lat = lat,
        lng = lng,
        timeMs = timeMs,
        source = source,
        usage = usage,
        accuracyMeters = accuracyMeters,
        speedMetersPerSecond = speedMetersPerSecond,
        satellitesUsed = satellitesUsed,
        fixType = fixType,
        hdop = hdop,
        correctionAgeSeconds = correctionAgeSeconds,
    )
}

/**
 * Maps role keys to display labels. Unknown roles are returned unchanged.
 */
internal fun roleName(role: String): String = when (role) {
    "start" -> "开始"
    "broadcast" -> "播报"
    "end" -> "结束"
    else -> role
}

/**
 * Linear scan for the point closest in time. Because the comparison is strict, a tie keeps the
 * earlier index. An empty list throws.
 */
internal fun nearestTrackPointIndex(points: List<RoadFeaturePoint>, targetTimeMs: Long): Int {
    require(points.isNotEmpty()) { "主轨迹没有可吸附的点" }
    var bestIndex = 0
    var bestDelta = abs(points[0].timeMs - targetTimeMs)
    for (index in 1 until points.size) {
        val delta = abs(points[index].timeMs - targetTimeMs)
        if (delta < bestDelta) {
            bestDelta = delta
            bestIndex = index
        }
    }
    return bestIndex
}

/**
 * A manually adjusted anchor accepts the nearest point at any time gap. Otherwise, a target of
 * 10,000 whose nearest point is at 12,500 gives null.
 */
internal fun RoadAnchor.autoSnapPointIndex(points: List<RoadFeaturePoint>): Int? {
    if (points.isEmpty()) return null
    val candidate = nearestTrackPointIndex(points = points, targetTimeMs = targetTimeMs)
    return candidate.takeIf { manuallyAdjusted || abs(points[candidate].timeMs - targetTimeMs) <= MAX_AUTO_ANCHOR_SNAP_GAP_MILLIS }
}

/**
 * Returns the current sample only when the state is AVAILABLE, and otherwise throws
 * IllegalArgumentException.
 */
internal fun LocationSelectionSnapshot.requireAvailableSample(): AcceptedLocationSample {
    return requireNotNull(currentSample.takeIf { status.state == LocationSelectionState.AVAILABLE }) {
        "当前定位不可用于采点"
    }
}

/**
 * The lowercased enum name is stored as-is. Validation accepts only "gps" or "rtk".
 */
internal val AcceptedLocationSample.serviceSource: String
    get() = source.name.lowercase()

/**
 * Any usage other than TRACK_ONLY is stored as track_and_project.
 */
private val AcceptedLocationSample.serviceUsage: String
    get() = if (usage == LocationSampleUsage.TRACK_ONLY) "track_only" else "track_and_project"

/**
 * These strings form the middle part of the allowed stored combinations.
 */
private fun AcceptedLocationSample.serviceFixType(): String {
    return when (quality) {
        LocationSampleQuality.GPS -> "GPS"
        LocationSampleQuality.RTK_FIX -> "FIX"
        LocationSampleQuality.RTK_FLOAT -> "FLOAT"
        LocationSampleQuality.RTK_DGPS -> "DGPS"
        LocationSampleQuality.RTK_SINGLE -> "SINGLE"
        LocationSampleQuality.RTK_DR -> "DR"
    }
}

/**
 * The caller picks the segment number, which must not go down within a feature.
 */
internal fun AcceptedLocationSample.toFeaturePoint(segment: Int): RoadFeaturePoint {
    return RoadFeaturePoint(
        segment = segment,
        lat = latitude,
        lng = longitude,
        timeMs = timeMs,
        source = serviceSource,
        usage = serviceUsage,
        accuracyMeters = accuracyMeters,
        speedMetersPerSecond = speedMetersPerSecond,
        bearingDegrees = bearingDegrees,
        satellitesUsed = usedSatellites,
        fixType = serviceFixType(),
        hdop = hdop,
        correctionAgeSeconds = correctionAgeSeconds,
    )
}

/**
 * Same bearing range as stored-point validation: [0, 360).
 */
internal fun isValidBearing(value: Double?): Boolean = value != null && value.isFinite() && value >= 0.0 && value < 360.0

/**
 * Null is accepted. Otherwise the value must be finite and within 0 to 1,000 inclusive, the same
 * range as the template distances.
 */
internal fun validDelay(value: Double?): Boolean = value == null || (value.isFinite() && value in 0.0..1_000.0)

/**
 * Haversine distance, returned in the same unit as the radius.
 */
private fun roadPointDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val radius = 6_371_008.8
    val phi1 = lat1 * PI / 180.0
    val phi2 = lat2 * PI / 180.0
    val deltaPhi = phi2 - phi1
    val deltaLambda = (lng2 - lng1) * PI / 180.0
    val a = sin(deltaPhi / 2.0).let { it * it } +
        cos(phi1) * cos(phi2) * sin(deltaLambda / 2.0).let { it * it }
    // a is clamped to [0, 1] so that rounding cannot push sqrt or asin outside its domain.
    return radius * 2.0 * asin(sqrt(a.coerceIn(0.0, 1.0)))
}

/**
 * Features that must carry a template and are counted as non-continuous.
 */
private val SINGLE_TYPES = setOf(RoadFeatureType.ROAD_SIGN, RoadFeatureType.EXAM_PROJECT)

/**
 * Largest time gap, in milliseconds, for automatic anchor snapping.
 */
private const val MAX_AUTO_ANCHOR_SNAP_GAP_MILLIS = 2_000L

private const val MAX_STORED_FEATURES = 200

private const val MAX_STORED_POINTS = 10_000L

private const val MAX_STORED_POINTS_PER_FEATURE = 5_000

/**
 * Speed in m/s at or below which anchorSuggestions treats the vehicle as stopped.
 */
private const val MOVING_SPEED_MPS = 0.5

private const val NANOS_PER_MILLISECOND = 1_000_000L

/**
 * Roles that an anchor may name.
 */
private val KNOWN_ANCHOR_POINT_ROLES = setOf("start", "broadcast", "end")

private const val MAX_PROJECT_POINT_ROLE_LENGTH = 40

/**
 * Tolerance used when comparing project and main-track bearings.
 */
private const val BEARING_MATCH_EPSILON = 0.000_000_001

/**
 * Lowercase snake_case that starts with a letter, such as "start" or "turn_2".
 */
private val PROJECT_POINT_ROLE_PATTERN = Regex("^[a-z][a-z0-9]*(?:_[a-z0-9]+)*$")

/**
 * Allowed source:fixType:usage keys for stored points.
 */
private val VALID_STORED_POINT_COMBINATIONS = setOf(
    "gps:GPS:track_and_project",
    "gps:GPS:track_only",
    "rtk:FIX:track_and_project",
    "rtk:FIX:track_only",
    "rtk:FLOAT:track_only",
    "rtk:DGPS:track_only",
    "rtk:SINGLE:track_only",
    "rtk:DR:track_only",
)

/**
 * Hyphenated hex with a version digit of 1–5 and a variant digit of 8, 9, a or b.
 */
private val ROAD_UUID_PATTERN = Regex(
    "^[0-9a-f]{8}-[0-9a-f]{4}-[1-5][0-9a-f]{3}-[89ab][0-9a-f]{3}-[0-9a-f]{12}$",
    RegexOption.IGNORE_CASE,
)
