/*
 * Plans how a GPS track polyline is drawn so it fills a screen viewport. fit() finds the bounding
 * box, picks one uniform scale, and may rotate the track by 90 degrees so the box fills the padded
 * view. When some projected segment is shorter than minSegmentPx, the planners shrink the longest
 * segment that is not yet compressed, keeping its direction. They then rebuild the polyline,
 * refit, and test again, until all segments are readable or the compression cap is reached.
 * planWithAnchors applies the same loop to anchor-bounded sub-ranges, using one scale per
 * sub-range. Each shrink ratio is found by a 16-step bisection between a lower bound and 1.
 */
package cn.elrozo.coach.road

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * 全程对比用轨迹投影：真实水平距离 -> 屏幕 px，长边占满视口，不裁剪。
 * 若有段在屏幕上短于最小可读距离，则依次压缩最长的段，直到全部可读或达到压缩段数上限。
 */
object PhoneGpsTrackOverviewPlanner {

    /**
     * Default cap on how many segments or sub-ranges one plan may shrink; both planners clamp it
     * to between 1 and the number of segments or sub-ranges.
     */
    const val DEFAULT_MAX_COMPRESSED_SEGMENTS = 3
    /** 转弯阈值：相邻段方向夹角达到约 20 度即视为拐弯。 */
    const val DEFAULT_BEND_ANGLE_DEGREES = 20f

    /**
     * Sets the lowest ratio a candidate may get: the next-longest length times 1.02, divided by
     * the candidate's length. This keeps the shrunk segment at least 2% longer than the next one.
     * Example: candidate 500, next 100, giving 100 * 1.02 / 500 = 0.204.
     */
    private const val ORDER_BOUND_FACTOR = 1.02f
    /**
     * Floor for every ratio; it is also the lower bound when the candidate is the last
     * uncompressed segment and has nothing to compare against.
     */
    private const val ABSOLUTE_MIN_RATIO = 0.02f
    /**
     * Float pi, used to fold angle differences into the range 0..pi.
     */
    private val PI_F = Math.PI.toFloat()

    /** 直接按真实几何投影。 */
    fun fitReal(
        points: List<PhoneGpsDisplayPoint>,
        width: Float,
        height: Float,
        padding: Float
    ): PhoneGpsTrackFit = fit(points, width, height, padding)

    /**
     * Plans segment by segment: each step between two consecutive points can be shrunk on its own.
     */
    fun plan(
        points: List<PhoneGpsDisplayPoint>,
        width: Float,
        height: Float,
        padding: Float,
        minSegmentPx: Float,
        maxCompressedSegments: Int = DEFAULT_MAX_COMPRESSED_SEGMENTS,
        bendAngleDegrees: Float = DEFAULT_BEND_ANGLE_DEGREES
    ): PhoneGpsTrackOverviewPlan = planInternal(
        points = points,
        widthPx = width,
        heightPx = height,
        paddingPx = padding,
        minSegmentPx = minSegmentPx,
        maxCompressedSegments = maxCompressedSegments,
        bendAngleDegrees = bendAngleDegrees
    )

    /**
     * 按锚点把轨迹切成若干子段，压缩以子段为单位进行，子段内保持真实几何。
     * 没有可用子段或点数不足时退回逐段规划。
     */
    fun planWithAnchors(
        points: List<PhoneGpsDisplayPoint>,
        width: Float,
        height: Float,
        padding: Float,
        minSegmentPx: Float,
        anchorIndexes: List<Int>,
        maxCompressedSegments: Int = DEFAULT_MAX_COMPRESSED_SEGMENTS,
        bendAngleDegrees: Float = DEFAULT_BEND_ANGLE_DEGREES
    ): PhoneGpsTrackOverviewPlan {
        // Unlike bendIndexesAtAnchors, empty anchors or empty points throw here instead of
        // returning a fallback.
        require(anchorIndexes.isNotEmpty()) { "锚点下标不能为空" }
        require(points.isNotEmpty()) { "轨迹点不能为空" }
        val anchors = anchorIndexes.sorted().distinct()
        // Sorting comes first, so first() and last() are the smallest and largest anchors for the
        // range check.
        require(anchors.first() >= 0 && anchors.last() < points.size) { "锚点下标越界" }
        // Track ends are always boundaries. Example: 10 points with anchors [3, 7] give [0, 3, 7,
        // 9], then sub-ranges (0,3), (3,7), (7,9). An anchor at 0 or 9 is merged by distinct().
        val boundaries = (listOf(0) + anchors + listOf(points.lastIndex))
            .distinct()
            .sorted()
        val subRanges = boundaries.zipWithNext().filter { (a, b) -> b > a }
        // Only a single-point track yields no sub-range (boundaries [0]); planInternal handles
        // that case.
        if (subRanges.isEmpty() || points.size < 2) {
            return planInternal(
                points = points,
                widthPx = width,
                heightPx = height,
                paddingPx = padding,
                minSegmentPx = minSegmentPx,
                maxCompressedSegments = maxCompressedSegments,
                bendAngleDegrees = bendAngleDegrees
            )
        }
        return planWithSubSegments(
            points = points,
            widthPx = width,
            heightPx = height,
            paddingPx = padding,
            minSegmentPx = minSegmentPx,
            maxCompressedSegments = maxCompressedSegments,
            bendAngleDegrees = bendAngleDegrees,
            subRanges = subRanges
        )
    }

    /**
     * Validates input, returns the real geometry if it is already readable, and otherwise shrinks
     * segments one by one, longest real length first, until readable or capped.
     */
    private fun planInternal(
        points: List<PhoneGpsDisplayPoint>,
        widthPx: Float,
        heightPx: Float,
        paddingPx: Float,
        minSegmentPx: Float,
        maxCompressedSegments: Int,
        bendAngleDegrees: Float
    ): PhoneGpsTrackOverviewPlan {
        require(points.isNotEmpty()) { "轨迹点不能为空" }
        require(widthPx > 0f && heightPx > 0f) { "轨迹视口无效" }
        require(minSegmentPx > 0f) { "最小可读距离必须大于 0" }

        // Bends are taken from the original points; rebuildPolyline keeps every step's direction,
        // so the result also holds for the rendered points.
        val bendIndexes = bendSegmentIndexes(points, bendAngleDegrees)
        // fit() still works for one point, because its extents are floored at 1.
        if (points.size < 2) {
            return PhoneGpsTrackOverviewPlan(
                fit = fit(points, widthPx, heightPx, paddingPx),
                points = points,
                compressedSegmentIndexes = emptySet(),
                bendSegmentIndexes = bendIndexes,
                compressedCount = 0,
                appliedRatios = emptyMap()
            )
        }

        // Floored at 1e-3 so that duplicate points never give a zero divisor, either in the ratio
        // bound or in rebuildPolyline.
        val realLengths = FloatArray(points.lastIndex) { index ->
            val a = points[index]
            val b = points[index + 1]
            hypot(b.x - a.x, b.y - a.y).coerceAtLeast(1e-3f)
        }
        // Even a cap of 0 or less allows one compression, and the cap never exceeds the segment
        // count.
        val maxCompressedCount = maxCompressedSegments.coerceIn(1, points.lastIndex)
        val currentLengths = realLengths.copyOf()
        val compressed = mutableSetOf<Int>()
        val ratios = mutableMapOf<Int, Float>()

        var renderPoints = points
        var fit = fit(renderPoints, widthPx, heightPx, paddingPx)
        // Unmodified geometry is tried first, so readable tracks come back with no compression and
        // no ratios.
        if (allSegmentsReadable(renderPoints, currentLengths, fit, minSegmentPx)) {
            return PhoneGpsTrackOverviewPlan(
                fit = fit,
                points = renderPoints,
                compressedSegmentIndexes = emptySet(),
                bendSegmentIndexes = bendIndexes,
                compressedCount = 0,
                appliedRatios = emptyMap()
            )
        }

        while (compressed.size < maxCompressedCount) {
            // Candidates are ranked by real length, not current length, so each segment is picked
            // at most once.
            val candidates = realLengths.indices.filter { it !in compressed }
            val candidate = candidates.maxByOrNull { realLengths[it] } ?: break
            val maxOtherReal = candidates
                .filter { it != candidate }
                .maxOfOrNull { realLengths[it] }
            // With no other candidate left, the bound falls back to the 2% floor.
            val requestedRatio = maxOtherReal
                ?.let { it * ORDER_BOUND_FACTOR / realLengths[candidate] }
                ?: ABSOLUTE_MIN_RATIO
            // Capped at 1: if the next segment is nearly as long as the candidate, the bound
            // exceeds 1 and the candidate keeps its real length.
            val minRatio = requestedRatio
                .coerceAtLeast(ABSOLUTE_MIN_RATIO)
                .coerceAtMost(1f)
            // Returns the largest ratio in [minRatio, 1] that still passes, or minRatio itself if
            // even minRatio fails.
            val maxReadableRatio = largestReadableRatio(
                points = points,
                realLengths = realLengths,
                candidate = candidate,
                currentLengths = currentLengths,
                minRatio = minRatio,
                widthPx = widthPx,
                heightPx = heightPx,
                paddingPx = paddingPx,
                minSegmentPx = minSegmentPx
            )
            // currentLengths accumulates, so later candidates are tested against every earlier
            // compression.
            currentLengths[candidate] = realLengths[candidate] * maxReadableRatio
            compressed += candidate
            ratios[candidate] = maxReadableRatio
            // Shortening a segment shrinks the bounding box, and refitting then raises the scale;
            // that scale gain is what lengthens the short segments on screen.
            renderPoints = rebuildPolyline(points, realLengths, currentLengths)
            fit = fit(renderPoints, widthPx, heightPx, paddingPx)
            if (allSegmentsReadable(renderPoints, currentLengths, fit, minSegmentPx)) {
                break
            }
        }

        // If the cap is reached without full readability, the last attempt is returned as it is.
        return PhoneGpsTrackOverviewPlan(
            fit = fit,
            points = renderPoints,
            compressedSegmentIndexes = compressed,
            bendSegmentIndexes = bendIndexes,
            compressedCount = compressed.size,
            appliedRatios = ratios
        )
    }

    /**
     * Mirrors planInternal, but the unit is an anchor sub-range. Readability is measured as the
     * on-screen straight distance between a sub-range's end points, not its path length.
     */
    private fun planWithSubSegments(
        points: List<PhoneGpsDisplayPoint>,
        widthPx: Float,
        heightPx: Float,
        paddingPx: Float,
        minSegmentPx: Float,
        maxCompressedSegments: Int,
        bendAngleDegrees: Float,
        subRanges: List<Pair<Int, Int>>
    ): PhoneGpsTrackOverviewPlan {
        // Path length of the sub-range, the sum of its step lengths, floored like realLengths.
        val realSubLengths = FloatArray(subRanges.size) { index ->
            val (start, end) = subRanges[index]
            var sum = 0f
            for (i in start until end) {
                sum += hypot(points[i + 1].x - points[i].x, points[i + 1].y - points[i].y)
            }
            sum.coerceAtLeast(1e-3f)
        }
        // For anchored plans, bends are reported only where two sub-ranges meet.
        val bends = bendSegmentIndexesAtJoints(points, subRanges, bendAngleDegrees)

        val realFit = fit(points, widthPx, heightPx, paddingPx)
        val realReadable = realSubLengths.indices.all { index ->
            val (start, end) = subRanges[index]
            val a = realFit.project(points[start])
            val b = realFit.project(points[end])
            hypot(b.x - a.x, b.y - a.y) >= minSegmentPx
        }
        if (realReadable) {
            return PhoneGpsTrackOverviewPlan(
                fit = realFit,
                points = points,
                compressedSegmentIndexes = emptySet(),
                bendSegmentIndexes = bends,
                compressedCount = 0,
                appliedRatios = emptyMap()
            )
        }

        val compressed = mutableSetOf<Int>()
        val ratios = mutableMapOf<Int, Float>()
        // A scale of 1 leaves a sub-range at its real size; a compressed sub-range keeps its scale
        // for the later trials.
        val subScales = FloatArray(subRanges.size) { 1f }

        var renderPoints = points
        var fit = fit(renderPoints, widthPx, heightPx, paddingPx)
        // Capped by the number of sub-ranges rather than the number of segments.
        val maxCompressedCount = maxCompressedSegments.coerceIn(1, subRanges.size)
        while (compressed.size < maxCompressedCount) {
            val candidates = subRanges.indices.filter { it !in compressed }
            val candidate = candidates.maxByOrNull { realSubLengths[it] } ?: break
            val maxOtherReal = candidates
                .filter { it != candidate }
                .maxOfOrNull { realSubLengths[it] }
            val requestedRatio = maxOtherReal
                ?.let { it * ORDER_BOUND_FACTOR / realSubLengths[candidate] }
                ?: ABSOLUTE_MIN_RATIO
            var low = requestedRatio
                .coerceAtLeast(ABSOLUTE_MIN_RATIO)
                .coerceAtMost(1f)
            var high = 1f
            var best = low
            // 二分查找仍能保持全部子段可读的最大比例
            if (trialReadable(subScales, points, subRanges, candidate, widthPx, heightPx, paddingPx, minSegmentPx, low)) {
                repeat(16) {
                    val mid = (low + high) / 2f
                    if (trialReadable(subScales, points, subRanges, candidate, widthPx, heightPx, paddingPx, minSegmentPx, mid)) {
                        low = mid
                        best = mid
                    } else {
                        high = mid
                    }
                }
            }

            compressed += candidate
            subScales[candidate] = best
            ratios[candidate] = best
            renderPoints = scaleSubSegments(points, subRanges, subScales)
            // This fit is the one returned; subSegmentsReadable refits on its own for the check.
            fit = fit(renderPoints, widthPx, heightPx, paddingPx)
            if (subSegmentsReadable(widthPx, heightPx, paddingPx, subRanges, minSegmentPx, renderPoints)) {
                break
            }
        }

        return PhoneGpsTrackOverviewPlan(
            fit = fit,
            points = renderPoints,
            compressedSegmentIndexes = compressed,
            bendSegmentIndexes = bends,
            compressedCount = compressed.size,
            appliedRatios = ratios
        )
    }

    /**
     * Works on a copy, so trial ratios never change the caller's scales.
     */
    private fun trialReadable(
        scales: FloatArray,
        points: List<PhoneGpsDisplayPoint>,
        subRanges: List<Pair<Int, Int>>,
        candidate: Int,
        widthPx: Float,
        heightPx: Float,
        paddingPx: Float,
        minSegmentPx: Float,
        ratio: Float
    ): Boolean {
        val trial = scales.copyOf()
        trial[candidate] = ratio
        val rendered = scaleSubSegments(points, subRanges, trial)
        return subSegmentsReadable(widthPx, heightPx, paddingPx, subRanges, minSegmentPx, rendered)
    }

    private fun subSegmentsReadable(
        widthPx: Float,
        heightPx: Float,
        paddingPx: Float,
        subRanges: List<Pair<Int, Int>>,
        minSegmentPx: Float,
        points: List<PhoneGpsDisplayPoint>
    ): Boolean {
        // The track is refitted for every check, because scaling any sub-range changes the
        // bounding box.
        val fit = fit(points, widthPx, heightPx, paddingPx)
        return subRanges.all { (start, end) ->
            val a = fit.project(points[start])
            val b = fit.project(points[end])
            hypot(b.x - a.x, b.y - a.y) >= minSegmentPx
        }
    }

    /**
     * For each joint between consecutive sub-ranges, compares the direction of the step into the
     * joint with the step out of it. It marks segment indexes joint-1 and joint, where segment i
     * runs from point i to point i+1.
     */
    private fun bendSegmentIndexesAtJoints(
        points: List<PhoneGpsDisplayPoint>,
        subRanges: List<Pair<Int, Int>>,
        bendAngleDegrees: Float
    ): Set<Int> {
        val result = mutableSetOf<Int>()
        for (index in 0 until subRanges.lastIndex) {
            val joint = subRanges[index].second
            // Skipped unless both a step into and a step out of the joint exist.
            if (joint <= 0 || joint >= points.lastIndex) continue
            val incoming = angleAt(points, joint - 1, joint)
            val outgoing = angleAt(points, joint, joint + 1)
            var delta = abs(outgoing - incoming)
            // Takes the shorter way round. Example: incoming 170 degrees and outgoing -170 degrees
            // differ by 340, which folds to 20 and meets the default threshold.
            if (delta > PI_F) delta = PI_F * 2f - delta
            // The threshold is compared in degrees here, while bendSegmentIndexes converts it to
            // radians.
            if (Math.toDegrees(delta.toDouble()) >= bendAngleDegrees) {
                result += joint - 1
                result += joint
            }
        }
        return result
    }

    private fun angleAt(
        points: List<PhoneGpsDisplayPoint>,
        from: Int,
        to: Int
    ): Float {
        val a = points[from]
        val b = points[to]
        return atan2(b.y - a.y, b.x - a.x)
    }

    /**
     * Multiplies each step by the scale of the sub-range that holds it and chains the results from
     * the unchanged first point, so step directions are preserved. Steps outside any range keep
     * scale 1.
     */
    private fun scaleSubSegments(
        points: List<PhoneGpsDisplayPoint>,
        subRanges: List<Pair<Int, Int>>,
        scales: FloatArray
    ): List<PhoneGpsDisplayPoint> {
        val segmentScales = FloatArray(points.lastIndex) { 1f }
        subRanges.forEachIndexed { subIndex, (start, end) ->
            for (segment in start until end) {
                segmentScales[segment] = scales[subIndex]
            }
        }
        val out = ArrayList<PhoneGpsDisplayPoint>(points.size)
        out += points.first()
        for (index in 0 until points.lastIndex) {
            val previous = out.last()
            out += PhoneGpsDisplayPoint(
                x = previous.x + (points[index + 1].x - points[index].x) * segmentScales[index],
                y = previous.y + (points[index + 1].y - points[index].y) * segmentScales[index]
            )
        }
        return out
    }

    /** 二分查找候选段在保持全部段可读时可取的最大比例。 */
    private fun largestReadableRatio(
        points: List<PhoneGpsDisplayPoint>,
        realLengths: FloatArray,
        candidate: Int,
        currentLengths: FloatArray,
        minRatio: Float,
        widthPx: Float,
        heightPx: Float,
        paddingPx: Float,
        minSegmentPx: Float
    ): Float {
        // A ratio that fails at the lower bound is returned as it is; the candidate is still
        // compressed to it.
        if (!candidateReadable(
                points = points,
                realLengths = realLengths,
                currentLengths = currentLengths,
                candidate = candidate,
                ratio = minRatio,
                widthPx = widthPx,
                heightPx = heightPx,
                paddingPx = paddingPx,
                minSegmentPx = minSegmentPx
            )
        ) {
            return minRatio
        }
        var low = minRatio
        var high = 1f
        var best = minRatio
        // Each passing midpoint becomes the new lower bound, and best holds the last ratio that
        // passed.
        repeat(16) {
            val mid = (low + high) / 2f
            if (candidateReadable(
                    points = points,
                    realLengths = realLengths,
                    currentLengths = currentLengths,
                    candidate = candidate,
                    ratio = mid,
                    widthPx = widthPx,
                    heightPx = heightPx,
                    paddingPx = paddingPx,
                    minSegmentPx = minSegmentPx
                )
            ) {
                low = mid
                best = mid
            } else {
                high = mid
            }
        }
        return best
    }

    /**
     * Tests one ratio for the candidate on a copy of currentLengths, together with every earlier
     * compression, using a fresh fit.
     */
    private fun candidateReadable(
        points: List<PhoneGpsDisplayPoint>,
        realLengths: FloatArray,
        currentLengths: FloatArray,
        candidate: Int,
        ratio: Float,
        widthPx: Float,
        heightPx: Float,
        paddingPx: Float,
        minSegmentPx: Float
    ): Boolean {
        val trialLengths = currentLengths.copyOf()
        trialLengths[candidate] = realLengths[candidate] * ratio
        val trialPoints = rebuildPolyline(points, realLengths, trialLengths)
        val trialFit = fit(trialPoints, widthPx, heightPx, paddingPx)
        return allSegmentsReadable(trialPoints, trialLengths, trialFit, minSegmentPx)
    }

    /**
     * segmentLengths only supplies the indexes; what is tested is the projected distance between
     * each pair of consecutive points.
     */
    private fun allSegmentsReadable(
        points: List<PhoneGpsDisplayPoint>,
        segmentLengths: FloatArray,
        fit: PhoneGpsTrackFit,
        minSegmentPx: Float
    ): Boolean = segmentLengths.indices.none { index ->
        val a = fit.project(points[index])
        val b = fit.project(points[index + 1])
        hypot(b.x - a.x, b.y - a.y) < minSegmentPx
    }

    /**
     * Places each step as its unit direction times its new length. Example: step (30, 40) with
     * real length 50 and new length 10 becomes (6, 8). A zero-length step stays zero whatever its
     * new length.
     */
    private fun rebuildPolyline(
        points: List<PhoneGpsDisplayPoint>,
        realLengths: FloatArray,
        newLengths: FloatArray
    ): List<PhoneGpsDisplayPoint> {
        val rendered = ArrayList<PhoneGpsDisplayPoint>(points.size)
        rendered += points.first()
        for (index in realLengths.indices) {
            val dx = points[index + 1].x - points[index].x
            val dy = points[index + 1].y - points[index].y
            val realLength = realLengths[index].coerceAtLeast(1e-3f)
            val previous = rendered.last()
            rendered += PhoneGpsDisplayPoint(
                x = previous.x + dx / realLength * newLengths[index],
                y = previous.y + dy / realLength * newLengths[index]
            )
        }
        return rendered
    }

    /** 拐弯判定：相邻段方向变化达到 bendAngleDegrees（默认约 20 度）。 */
    fun bendIndexes(
        points: List<PhoneGpsDisplayPoint>,
        bendAngleDegrees: Float = DEFAULT_BEND_ANGLE_DEGREES
    ): Set<Int> = bendSegmentIndexes(points, bendAngleDegrees)

    /**
     * Unlike planWithAnchors, fewer than 3 points or no anchors return an empty set instead of
     * throwing.
     */
    fun bendIndexesAtAnchors(
        points: List<PhoneGpsDisplayPoint>,
        anchorIndexes: List<Int>,
        bendAngleDegrees: Float = DEFAULT_BEND_ANGLE_DEGREES
    ): Set<Int> {
        if (points.size < 3 || anchorIndexes.isEmpty()) return emptySet()
        val anchors = anchorIndexes.sorted().distinct()
        require(anchors.first() >= 0 && anchors.last() < points.size) { "锚点下标越界" }
        val boundaries = (listOf(0) + anchors + listOf(points.lastIndex))
            .distinct()
            .sorted()
        val subRanges = boundaries.zipWithNext().filter { (a, b) -> b > a }
        return bendSegmentIndexesAtJoints(points, subRanges, bendAngleDegrees)
    }

    /**
     * Computes one heading per step. At each inner vertex it compares the steps on either side and
     * marks both segment indexes when the change reaches the threshold.
     */
    private fun bendSegmentIndexes(
        points: List<PhoneGpsDisplayPoint>,
        bendAngleDegrees: Float
    ): Set<Int> {
        if (points.size < 3) return emptySet()
        val angles = FloatArray(points.size - 1) { index ->
            atan2(
                points[index + 1].y - points[index].y,
                points[index + 1].x - points[index].x
            )
        }
        val thresholdRad = Math.toRadians(bendAngleDegrees.toDouble()).toFloat()
        val result = mutableSetOf<Int>()
        for (vertex in 0 until points.size - 2) {
            var delta = abs(angles[vertex + 1] - angles[vertex])
            if (delta > PI_F) delta = PI_F * 2f - delta
            if (delta >= thresholdRad) {
                result += vertex
                result += vertex + 1
            }
        }
        return result
    }

    /**
     * Uses the bounding-box extents, floored at 1 so a single point or a straight axis-aligned
     * line never divides by zero. Padding is clamped to between 0 and 20% of the shorter view
     * side.
     */
    private fun fit(
        points: List<PhoneGpsDisplayPoint>,
        widthPx: Float,
        heightPx: Float,
        paddingPx: Float
    ): PhoneGpsTrackFit {
        val minX = points.minOf { it.x }
        val maxX = points.maxOf { it.x }
        val minY = points.minOf { it.y }
        val maxY = points.maxOf { it.y }
        val dx = (maxX - minX).coerceAtLeast(1f)
        val dy = (maxY - minY).coerceAtLeast(1f)
        val inset = paddingPx.coerceIn(0f, minOf(widthPx, heightPx) * 0.2f)
        val safeW = (widthPx - inset * 2f).coerceAtLeast(1f)
        val safeH = (heightPx - inset * 2f).coerceAtLeast(1f)

        // The rotated scale swaps the extents. Example: extents 1000 by 200 in a 400 by 800 view
        // with no inset give north-up min(0.4, 4) = 0.4 and rotated min(2, 0.8) = 0.8, so the
        // track is turned.
        val scaleNorth = minOf(safeW / dx, safeH / dy)
        val scaleWest = minOf(safeW / dy, safeH / dx)

        // 旋转 90 度后缩放更大时改为横向摆放
        val useNorthUp = !(scaleWest > scaleNorth)
        val outW: Float
        val outH: Float
        val scale: Float

        if (useNorthUp) {
            scale = scaleNorth
            outW = dx
            outH = dy
        } else {
            scale = scaleWest
            outW = dy
            outH = dx
        }

        val cx = (minX + maxX) / 2f
        val cy = (minY + maxY) / 2f
        val originEastN: Float
        val originNorthN: Float
        if (useNorthUp) {
            originEastN = cx - outW / 2f
            originNorthN = cy - outH / 2f
        } else {
            // When rotated, the horizontal axis carries y and the vertical axis carries negated x;
            // these origins work out to minY and -maxX.
            originEastN = cy - outW / 2f
            originNorthN = -cx - outH / 2f
        }

        // Centres the scaled box in the full view; because the scale came from the inset size, the
        // leftover space splits evenly on both sides.
        val drawLeft = (widthPx - outW * scale) / 2f
        val drawTop = (heightPx - outH * scale) / 2f

        // The first argument is true when the track is rotated.
        return PhoneGpsTrackFit(
            !useNorthUp,
            originEastN,
            originNorthN,
            scale,
            drawLeft,
            drawTop,
            heightPx
        )
    }
}
