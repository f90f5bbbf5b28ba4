/*
 * Describes one annotated project: its kind, a copy of its template, optional anchors and
 * lane-change candidate IDs. Gson maps the snake_case JSON keys onto these properties through
 * SerializedName.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * Every anchor defaults to null and the ID list to empty, so only kind, template and ID must be
 * given.
 */
data class Km3ProjectAnnotation(
    @SerializedName("project_id") val projectId: String,
    val kind: Km3ProjectKind,
    @SerializedName("template_snapshot") val templateSnapshot: Km3ProjectTemplateSnapshot,
    @SerializedName("start_anchor") val startAnchor: Km3AnnotationAnchor? = null,
    @SerializedName("end_anchor") val endAnchor: Km3AnnotationAnchor? = null,
    @SerializedName("stop_line_anchor") val stopLineAnchor: Km3AnnotationAnchor? = null,
    @SerializedName("entry_candidate_anchor") val entryCandidateAnchor: Km3AnnotationAnchor? = null,
    @SerializedName("parking_start_anchor") val parkingStartAnchor: Km3AnnotationAnchor? = null,
    @SerializedName("parking_end_anchor") val parkingEndAnchor: Km3AnnotationAnchor? = null,
    @SerializedName("lane_change_candidate_ids") val laneChangeCandidateIds: List<String> = emptyList()
)
