/*
 * Holds the announcement template for one road feature item: start, middle and end texts, optional
 * metre delays, and repeat and forced-broadcast flags, read from snake_case JSON.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so Kotlin generates a no-argument constructor and Gson can keep
 * those defaults for keys missing from the JSON.
 */
data class RoadFeatureTemplate(
    @SerializedName("item_id") val itemId: Int = 0,
    val name: String = "",
    @SerializedName("function_name") val functionName: String = "",
    @SerializedName("start_text") val startText: String = "",
    @SerializedName("middle_text") val middleText: String = "",
    @SerializedName("end_text") val endText: String = "",
    @SerializedName("middle_delayed_m") val middleDelayedMeters: Double? = null,
    @SerializedName("end_delayed_m") val endDelayedMeters: Double? = null,
    @SerializedName("is_again") val isAgain: Boolean = false,
    @SerializedName("sound_position") val soundPosition: Int = 0,
    @SerializedName("force_broadcast") val forceBroadcast: Boolean = false,
)
