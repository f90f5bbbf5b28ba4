/*
 * Wraps two kinds of route summary in one row type with a shared key and update time.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.Km3CollectionSummary
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary

/**
 * Because the interface is sealed, a when over rows needs only the Km3 and PhoneGps cases.
 */
internal sealed interface RoadPlanHomeRow {
    val stableKey: String
    val updatedAt: Long

    data class Km3(val item: Km3CollectionSummary) : RoadPlanHomeRow {
        override val stableKey = "${item.schemaKind}:${item.localKey}"
        override val updatedAt = item.updatedAtMs
    }

    data class PhoneGps(val item: PhoneGpsRouteSummary) : RoadPlanHomeRow {
        override val stableKey = "phone_gps:${item.routeUuid}"
        override val updatedAt = item.updatedAt
    }
}
