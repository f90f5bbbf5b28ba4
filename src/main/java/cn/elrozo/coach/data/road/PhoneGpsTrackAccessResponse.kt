/*
 * Gson-mapped reply body whose period fields default to null, so missing keys stay null.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class PhoneGpsTrackAccessResponse(
    val allowed: Boolean,
    @SerializedName("period_type") val periodType: String? = null,
    @SerializedName("stat_month") val statMonth: String? = null
)
