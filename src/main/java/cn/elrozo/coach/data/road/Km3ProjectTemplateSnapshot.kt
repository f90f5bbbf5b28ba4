/*
 * Holds the template fields copied into an annotation: an optional template ID, a required name,
 * and text parts that default to empty strings.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

data class Km3ProjectTemplateSnapshot(
    @SerializedName("template_id") val templateId: Long? = null,
    val name: String,
    @SerializedName("function_name") val functionName: String = "",
    @SerializedName("start_text") val startText: String = "",
    @SerializedName("middle_text") val middleText: String = "",
    @SerializedName("end_text") val endText: String = ""
)
