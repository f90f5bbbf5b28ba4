/*
 * Lane-transition kinds, stored by Gson as snake_case strings, each with a Chinese display label.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

enum class Km3LaneTransitionKind(val displayName: String) {
    @SerializedName("right_lane_added")
    RIGHT_LANE_ADDED("右侧增道"),

    @SerializedName("right_lane_removed")
    RIGHT_LANE_REMOVED("右侧减道"),
}
