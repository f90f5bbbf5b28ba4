/*
 * Marks a point as track-only or for both track and projection.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

enum class Km3TrackUsage {
    @SerializedName("track_only") TRACK_ONLY,
    @SerializedName("track_and_project") TRACK_AND_PROJECT
}
