/*
 * The template version together with its list of voice templates.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class PhoneGpsVoiceTemplateResponse(
    @SerializedName("template_version") val templateVersion: Int = 1,
    val items: List<PhoneGpsVoiceTemplate> = emptyList(),
)
