/*
 * Lists the kinds of road feature, each bound by SerializedName to its lowercase snake_case JSON
 * string for Gson.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * Gson reads an unknown string as null rather than failing.
 */
enum class RoadFeatureType {
    @SerializedName("group")
    GROUP,
    @SerializedName("solid_line")
    SOLID_LINE,
    @SerializedName("dashed_line")
    DASHED_LINE,
    @SerializedName("stop_line")
    STOP_LINE,
    @SerializedName("no_parking_zone")
    NO_PARKING_ZONE,
    @SerializedName("crosswalk")
    CROSSWALK,
    @SerializedName("road_sign")
    ROAD_SIGN,
    @SerializedName("exam_project")
    EXAM_PROJECT,
}
