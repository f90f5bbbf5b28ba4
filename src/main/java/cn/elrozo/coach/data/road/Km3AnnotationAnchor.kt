package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/** 通过 marker_id 或 track_ref 定位的标注锚点。 */
data class Km3AnnotationAnchor(
    @SerializedName("marker_id")
    val markerId: String? = null,
    @SerializedName("track_ref")
    val trackRef: Km3TrackRef? = null,
)
