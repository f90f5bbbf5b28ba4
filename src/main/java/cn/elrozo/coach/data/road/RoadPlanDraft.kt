/*
 * Holds one road plan draft as an immutable snapshot, with derived views over its feature list
 * that are recomputed on every read.
 */
package cn.elrozo.coach.data.road

data class RoadPlanDraft(
    val id: Long,
    val clientCreateId: String,
    val subject: Int,
    val fieldId: Long,
    val name: String,
    val startLabel: String,
    val version: Int,
    val status: String = "draft",
    val displayOriginLatitude: Double? = null,
    val displayOriginLongitude: Double? = null,
    val features: List<RoadFeature> = emptyList(),
    val anchors: List<RoadAnchor> = emptyList(),
    val activeProjectId: String? = null,
    val reactionDelayMillis: Long = DEFAULT_REACTION_DELAY_MILLIS,
    val intent: RoadCollectionIntent = RoadCollectionIntent.NO_SELECTION,
    val currentFeatureId: String? = null,
    val selectedPointIndex: Int? = null,
    val segmentOpen: Boolean = false,
    val openSegmentSource: String? = null,
    val openSegmentSequence: Long? = null,
    val openSegmentFixType: String? = null,
    val openSegmentUsage: String? = null,
    val lastTrackSampleSequence: Long = -1,
    val waitForElapsedAfterNanos: Long? = null,
    val selectionState: String = "等待定位",
    val distanceMeters: Double = 0.0,
    val localRevision: Long = 0,
    val remoteSaveBlocked: Boolean = false
) {
    /**
     * Looks up the first feature whose clientId equals currentFeatureId, returning null when none
     * matches.
     */
    val currentFeature: RoadFeature?
        get() = features.firstOrNull { it.clientId == currentFeatureId }
    /**
     * Takes the first GROUP feature in list order, so any later GROUP entries are ignored here.
     */
    val mainTrack: RoadFeature?
        get() = features.firstOrNull { it.type == RoadFeatureType.GROUP }
    /**
     * Totals points across all features, e.g. features with 3 and 4 points give 7; an empty list
     * gives 0.
     */
    val pointCount: Int
        get() = features.sumOf { it.points.size }
    /**
     * Counts only EXAM_PROJECT features, regardless of how many points they hold.
     */
    val projectCount: Int
        get() = features.count { it.type == RoadFeatureType.EXAM_PROJECT }
}
