/*
 * Pairs a parsed phone-GPS route with its stored id, uuid, version, sha256 and raw JSON.
 */
package cn.elrozo.coach.road

import cn.elrozo.coach.data.road.PhoneGpsFinalRoute

data class PinnedPhoneGpsRoute(
    val id: Long,
    val routeUuid: String,
    val version: Int,
    val sha256: String,
    val bodyJson: String,
    val route: PhoneGpsFinalRoute
)
