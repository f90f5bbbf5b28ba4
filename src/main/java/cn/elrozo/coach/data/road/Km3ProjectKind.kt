/*
 * Lists the project kinds an annotation can take, each with a Chinese display label. Gson reads
 * and writes each kind by its snake_case SerializedName value, not by the constant name.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

enum class Km3ProjectKind(val displayName: String) {
    @SerializedName("start") START("起步"),
    @SerializedName("straight_driving") STRAIGHT_DRIVING("直线行驶"),
    @SerializedName("lane_change") LANE_CHANGE("变更车道"),
    @SerializedName("overtaking") OVERTAKING("超车"),
    @SerializedName("meeting") MEETING("会车"),
    @SerializedName("bus_stop") BUS_STOP("公交车站"),
    @SerializedName("school_zone") SCHOOL_ZONE("学校区域"),
    @SerializedName("left_turn") LEFT_TURN("左转弯"),
    @SerializedName("right_turn") RIGHT_TURN("右转弯"),
    @SerializedName("intersection_straight") INTERSECTION_STRAIGHT("路口直行"),
    @SerializedName("pull_over") PULL_OVER("靠边停车"),
    @SerializedName("u_turn") U_TURN("掉头")
}
