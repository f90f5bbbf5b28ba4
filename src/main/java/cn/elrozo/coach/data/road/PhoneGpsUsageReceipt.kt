/*
 * Reply to a usage event, holding its id, whether it was accepted, and the use count.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class PhoneGpsUsageReceipt(
    @SerializedName("usage_event_id") val usageEventId: String,
    val accepted: Boolean,
    @SerializedName("use_count") val useCount: Long,
)
