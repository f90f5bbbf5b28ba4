/*
 * Holds a route project's item ID, names, mode and template keys.
 */
package cn.elrozo.coach.data.road

data class PhoneGpsRouteProjectSpec(
    val itemId: Int,
    val name: String,
    val functionName: String,
    val mode: String,
    val startTemplateKey: String,
    val endTemplateKey: String? = null,
)
