/*
 * Pairs a route project spec with its display and function names.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsRouteProjectSpec

data class PhoneGpsProjectOption(
    val spec: PhoneGpsRouteProjectSpec,
    val displayName: String,
    val functionName: String,
)
