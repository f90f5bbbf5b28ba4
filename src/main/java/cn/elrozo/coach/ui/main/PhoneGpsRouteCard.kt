/*
 * Links the home list to the editor: a card shows a route summary, and a callable object opens the
 * editor for a row's route id.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.Composable
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary

/** Opens the phone-GPS route editor for the row's route. */
internal class PhoneGpsOpenAction(
    private val onOpenPhoneGpsCollect: (String) -> Unit,
    private val row: RoadPlanHomeRow.PhoneGps,
) : () -> Unit {
    /**
     * Passes the row's routeUuid to the editor callback.
     */
    override fun invoke() = onOpenPhoneGpsCollect(row.item.routeUuid)
}

/** One phone-GPS route in the collection home list: a local draft or a published version. */
@Composable
internal fun PhoneGpsRouteCard(
    item: PhoneGpsRouteSummary,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    // Any status other than "published" reads as a local draft. Distance is rounded to whole
    // metres, so 1234.6 shows as 1235m.
    RouteHomeCard(
        item.name,
        "手机 GPS · ${if (item.status == "published") "已发布 v${item.version}" else "本地草稿"}",
        "${"%.0f".format(item.distanceMeters)}m · 轨迹点 ${item.pointCount} · 点位 ${item.markerCount} · 项目 ${item.projectCount}",
        onOpen,
        onDelete,
    )
}
