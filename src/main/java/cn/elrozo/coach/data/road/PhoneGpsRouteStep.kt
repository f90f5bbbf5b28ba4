/*
 * Describes one ordered step of a phone GPS route: a required voice, plus optional project, item,
 * template and location details. Gson maps the snake_case JSON keys through @SerializedName.
 */
package cn.elrozo.coach.data.road

import com.google.gson.annotations.SerializedName

/**
 * Only routeStepId, order, type and voice lack defaults, so a step built in Kotlin leaves every
 * other field null unless it is given.
 */
data class PhoneGpsRouteStep(
    @SerializedName("route_step_id") val routeStepId: String,
    val order: Int,
    val type: String,
    @SerializedName("project_id") val projectId: String? = null,
    @SerializedName("item_id") val itemId: Int? = null,
    @SerializedName("project_name") val projectName: String? = null,
    @SerializedName("function_name") val functionName: String? = null,
    @SerializedName("project_mode") val projectMode: String? = null,
    val role: String? = null,
    @SerializedName("template_key") val templateKey: String? = null,
    val voice: PhoneGpsVoice,
    val location: PhoneGpsLocationFact? = null,
)
