/*
 * Voice prompt settings with an enabled flag, optional text, and an optional template key and
 * version.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class PhoneGpsVoice(
    val enabled: Boolean,
    val text: String?,
    @SerializedName("template_key") val templateKey: String? = null,
    @SerializedName("template_version") val templateVersion: Int? = null,
)
