/*
 * Bundles a list of route steps under a key, with order and occurrence numbers.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsRouteStep

internal data class PhoneGpsRouteRailEntry(
    val key: String,
    val order: Int,
    val occurrence: Int,
    val steps: List<PhoneGpsRouteStep>
)
