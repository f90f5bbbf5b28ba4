/*
 * Holds one voice prompt template of an editable route, mapped to snake_case JSON keys.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * Text is nullable but has no default, so callers must pass it; version starts at 1.
 */
data class PhoneGpsEditableVoiceTemplate(
    @SerializedName("template_key") val templateKey: String,
    @SerializedName("template_type") val templateType: String,
    @SerializedName("item_id") val itemId: Int? = null,
    @SerializedName("function_name") val functionName: String? = null,
    @SerializedName("step_role") val stepRole: String,
    val enabled: Boolean,
    val text: String?,
    val version: Int = 1,
)
