package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary

/** Opens the phone-GPS route editor for the row's route. */
internal class PhoneGpsOpenAction(
    private val onOpenPhoneGpsCollect: (String) -> Unit,
    private val row: RoadPlanHomeRow.PhoneGps,
) : () -> Unit {
    override fun invoke() = onOpenPhoneGpsCollect(row.item.routeUuid)
}

/** One phone-GPS route in the collection home list: a local draft or a published version. */
@Composable
internal fun PhoneGpsRouteCard(
    item: PhoneGpsRouteSummary,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 5.dp)
            .background(Color.White, RoundedCornerShape(8.dp))
            .clickable(onClick = onOpen)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(item.name, color = Color(0xFF222222), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(
                "手机 GPS · ${if (item.status == "published") "已发布 v${item.version}" else "本地草稿"}",
                color = PhoneGpsMuted,
                fontSize = 12.sp,
            )
            Text(
                "${"%.0f".format(item.distanceMeters)}m · 轨迹点 ${item.pointCount} · 点位 ${item.markerCount} · 项目 ${item.projectCount}",
                color = PhoneGpsMuted,
                fontSize = 12.sp,
            )
        }
        TextButton(onClick = onDelete) { Text("删除", color = Km3Red) }
    }
}
