/*
 * Three candidate confidence levels, mapped by Gson to lowercase JSON names.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/** 候选置信度。 */
enum class Km3CandidateConfidence {
    @SerializedName("low")
    LOW,

    @SerializedName("medium")
    MEDIUM,

    @SerializedName("high")
    HIGH,
}
