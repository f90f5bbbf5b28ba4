/*
 * Lists the origins a lane observation can have, written to JSON as lowercase strings.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

enum class Km3LaneObservationSource {
    @SerializedName("manual") MANUAL,
    @SerializedName("confirmed_candidate") CONFIRMED_CANDIDATE,
}
