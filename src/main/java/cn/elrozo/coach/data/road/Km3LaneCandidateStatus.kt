/*
 * Review states of a lane candidate, written in JSON as lowercase strings.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

enum class Km3LaneCandidateStatus {
    @SerializedName("pending") PENDING,
    @SerializedName("confirmed") CONFIRMED,
    @SerializedName("rejected") REJECTED,
}
