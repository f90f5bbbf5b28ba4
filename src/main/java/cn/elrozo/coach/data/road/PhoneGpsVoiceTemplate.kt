/*
 * One voice template: its key, type, step role and default enabled flag, with optional default
 * text and an optional link to an item id or function name. Gson reads the snake_case keys.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class PhoneGpsVoiceTemplate(
    @SerializedName("template_key") val templateKey: String,
    @SerializedName("template_type") val templateType: String,
    @SerializedName("item_id") val itemId: Int? = null,
    @SerializedName("function_name") val functionName: String? = null,
    @SerializedName("step_role") val stepRole: String,
    @SerializedName("default_enabled") val defaultEnabled: Boolean,
    @SerializedName("default_voice_text") val defaultVoiceText: String? = null,
    val version: Int = 1,
)
