/*
 * Holds a lane transition that has been resolved to two road sections and a span of track sequence
 * numbers, and works out the lane geometry at any sequence within that span. shapeAt first chooses
 * a progress value, then builds boundary offsets for both sections and pads one of the lists so
 * their indices line up. It then blends the offsets and the lane centers linearly by that
 * progress.
 */
package cn.elrozo.coach.data.road

internal data class Km3ResolvedLaneTransition(
    val transition: Km3LaneTransition,
    val segment: Int,
    val startSequence: Long,
    val endSequence: Long,
    val fromSection: Km3RoadSection,
    val toSection: Km3RoadSection,
    val fromLaneIndex: Int,
    val toLaneIndex: Int,
    val progressBySequence: Map<Long, Double>
) {
    /** 按轨迹序号在起止路段之间插值，得到该点的车道边界与车道中心偏移。 */
    fun shapeAt(sequence: Long): Km3LaneTransitionShape {
        // A stored per-sequence progress takes priority; otherwise progress is the linear position
        // between startSequence and endSequence, clamped to 0..1, so start 100, end 120 and
        // sequence 110 give 0.5.
        val progress = progressBySequence[sequence]
            ?: ((sequence - startSequence).toDouble() / (endSequence - startSequence).toDouble())
                .coerceIn(0.0, 1.0)
        val fromOffsets = laneBoundaryOffsetsFromVehicle(
            laneCount = fromSection.laneCount,
            laneIndex = fromLaneIndex,
            laneWidthMeters = fromSection.laneWidthMeters
        )
        val toOffsets = laneBoundaryOffsetsFromVehicle(
            laneCount = toSection.laneCount,
            laneIndex = toLaneIndex,
            laneWidthMeters = toSection.laneWidthMeters
        )
        // RIGHT_LANE_ADDED pads the from list and RIGHT_LANE_REMOVED pads the to list by repeating
        // the last offset, so the extra boundary grows out of or shrinks into the outermost one;
        // the blend below reads the to list at the from list's indices.
        val expandedFrom = when (transition.kind) {
            Km3LaneTransitionKind.RIGHT_LANE_ADDED -> fromOffsets + fromOffsets.last()
            Km3LaneTransitionKind.RIGHT_LANE_REMOVED -> fromOffsets
        }
        val expandedTo = when (transition.kind) {
            Km3LaneTransitionKind.RIGHT_LANE_ADDED -> toOffsets
            Km3LaneTransitionKind.RIGHT_LANE_REMOVED -> toOffsets + toOffsets.last()
        }
        val fromCenter = km3LaneCenterOffsetMeters(
            fromSection.laneCount,
            fromLaneIndex,
            fromSection.laneWidthMeters
        )
        val toCenter = km3LaneCenterOffsetMeters(
            toSection.laneCount,
            toLaneIndex,
            toSection.laneWidthMeters
        )
        return Km3LaneTransitionShape(
            boundaryOffsetsFromVehicle = expandedFrom.indices.map { index ->
                lerp(expandedFrom[index], expandedTo[index], progress)
            },
            laneCenterOffsetMeters = lerp(fromCenter, toCenter, progress),
            currentLaneIndex = if (fromLaneIndex != toLaneIndex && !(progress < 0.5)) {
                toLaneIndex
            } else {
                fromLaneIndex
            }
        )
    }
}
