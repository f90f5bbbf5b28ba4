/*
 * Marks a span of route use within a collection, bounded by start and end track references.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * The segment field has no SerializedName, so Gson reads it from the JSON key "segment".
 */
data class Km3RouteUse(
    @SerializedName("collection_id")
    val collectionId: String,
    val segment: Int,
    @SerializedName("start_ref")
    val startRef: Km3TrackRef,
    @SerializedName("end_ref")
    val endRef: Km3TrackRef
)
