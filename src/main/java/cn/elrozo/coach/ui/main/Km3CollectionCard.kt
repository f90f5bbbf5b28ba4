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
import cn.elrozo.coach.data.road.Km3CollectionSummary

/** One KM3 v3 route in the collection home list. */
@Composable
internal fun Km3CollectionCard(
    item: Km3CollectionSummary,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
) {
    RouteHomeCard(
        item.name,
        "科三 v3 · ${item.sourceMode.name} · ${km3PhaseLabel(item.phase)}",
        "${"%.0f".format(item.distanceMeters)}m · 轨迹点 ${item.trackPointCount} · 点位 ${item.markerCount} · 项目 ${item.projectCount}",
        onOpen,
        onDelete,
    )
}

/** A route row of the collection home list, KM3 or phone-GPS: name, kind line, figures, delete. */
@Composable
internal fun RouteHomeCard(
    name: String,
    kindLine: String,
    figuresLine: String,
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
            Text(name, color = Color(0xFF222222), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            Text(kindLine, color = Km3Muted, fontSize = 12.sp)
            Text(figuresLine, color = Km3Muted, fontSize = 12.sp)
        }
        TextButton(onClick = onDelete) { Text("删除", color = Km3Red) }
    }
}
