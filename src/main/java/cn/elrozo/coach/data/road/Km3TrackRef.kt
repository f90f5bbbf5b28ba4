/*
 * Identifies one track point by its collection_id and sequence.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class Km3TrackRef(
    @SerializedName("collection_id") val collectionId: String,
    val sequence: Long
)
