/*
 * Ties a crosswalk id to optional start and end anchors, serialized under snake_case keys.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * Either anchor may be null.
 */
data class Km3CrosswalkAnnotation(
    @SerializedName("crosswalk_id") val crosswalkId: String,
    @SerializedName("start_anchor") val startAnchor: Km3AnnotationAnchor? = null,
    @SerializedName("end_anchor") val endAnchor: Km3AnnotationAnchor? = null,
)
