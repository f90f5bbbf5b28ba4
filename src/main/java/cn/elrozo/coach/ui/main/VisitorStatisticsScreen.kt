/*
 * Renders a visitor statistics page in Compose from a MainUiState. Below the header it shows an
 * overview card and a records table, but only once a snapshot exists. The overview card holds
 * three visit counts and a week line chart drawn by hand on a Canvas. The table holds one row per
 * visit record plus a footer that reflects loading, message and finished flags. Shared column
 * weights keep the header row and record rows aligned, and status text replaces the cards only
 * while no snapshot has arrived.
 */
package cn.elrozo.coach.ui.main

import android.graphics.Color as AndroidColor
import android.graphics.Paint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.statistics.VisitorRecord
import cn.elrozo.coach.data.statistics.VisitorStatisticsSnapshot
import cn.elrozo.coach.data.statistics.VisitorWeekPoint
import coil.compose.AsyncImage
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.math.ceil

@Composable
fun VisitorStatisticsScreen(state: MainUiState, onBack: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Color(0xFF616161))) {
        LegacyPageHeader("访客统计", onBack)
        // The cards need a non-null snapshot, and the status branches below also test for null, so
        // status text and cards never appear together.
        state.visitorStatisticsSnapshot?.let { snapshot ->
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                VisitorOverviewCard(snapshot)
                VisitorRecordsCard(snapshot, state)
            }
        }
        // With no snapshot, loading takes priority over a non-blank message; if neither holds,
        // only the header is shown.
        if (state.visitorStatisticsSnapshot == null && state.visitorStatisticsLoading) {
            VisitorStatisticsStatus("加载中...")
        } else if (state.visitorStatisticsSnapshot == null && state.visitorStatisticsMessage.isNotBlank()) {
            VisitorStatisticsStatus(state.visitorStatisticsMessage)
        }
    }
}

@Composable
private fun VisitorOverviewCard(snapshot: VisitorStatisticsSnapshot) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(Color.White)
            .padding(14.dp),
    ) {
        Row(Modifier.fillMaxWidth()) {
            VisitorMetric(snapshot.monthVisits, "月访问量", Modifier.weight(1f))
            VisitorMetric(snapshot.yesterdayVisits, "昨天访问量", Modifier.weight(1f))
            VisitorMetric(snapshot.todayVisits, "今天访问量", Modifier.weight(1f))
        }
        Spacer(Modifier.height(12.dp))
        VisitorChart(snapshot.week)
    }
}

@Composable
private fun VisitorMetric(value: Int, label: String, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value.toString(), color = Color.Black, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(6.dp))
        Text(label, color = Color.Black, fontSize = 15.sp)
    }
}

@Composable
private fun VisitorChart(list: List<VisitorWeekPoint>) {
    // The plot area leaves a 36dp left margin for the right-aligned y labels and a 25dp bottom
    // margin for the x labels.
    Canvas(Modifier.fillMaxWidth().height(248.dp)) {
        val left = 36.dp.toPx()
        val right = size.width - 8.dp.toPx()
        val top = 6.dp.toPx()
        val bottom = size.height - 25.dp.toPx()
        // The y-axis ceiling is the largest visit count rounded up to an even number, with 10 as
        // the floor. For example, a peak of 13 gives ceil(6.5)*2 = 14, while a peak of 7 gives 8
        // and is raised to 10. An empty list also gives 10.
        val max = maxOf(10, ceil((list.maxOfOrNull { it.visits } ?: 0) / 2f).toInt() * 2)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = AndroidColor.GRAY
            textSize = 12.sp.toPx()
            textAlign = Paint.Align.RIGHT
        }
        // Draws six dashed grid lines at fractions 0, 0.2 … 1 of the plot height. Each label is
        // max*fraction truncated, so max 14 yields 0, 2, 5, 8, 11, 14.
        repeat(6) { index ->
            val fraction = index / 5f
            val y = bottom - (bottom - top) * fraction
            drawLine(
                color = Color(0xFFD7D7D7),
                start = Offset(left, y),
                end = Offset(right, y),
                strokeWidth = 1.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(3.dp.toPx(), 3.dp.toPx()), 0f),
            )
            // The paint is right-aligned, so the label ends 6dp left of the plot. The extra 4dp
            // lowers the baseline toward the grid line.
            drawContext.canvas.nativeCanvas.drawText((max * fraction).toInt().toString(), left - 6.dp.toPx(), y + 4.dp.toPx(), paint)
        }
        // With no points, placeholder x labels 0, 2 … 10 are spaced evenly across the width. The
        // block then returns before any path is built.
        if (list.isEmpty()) {
            val labelPaint = Paint(paint).apply { textAlign = Paint.Align.CENTER }
            repeat(6) { index ->
                drawContext.canvas.nativeCanvas.drawText((index * 2).toString(), left + (right - left) * index / 5f, bottom + 18.dp.toPx(), labelPaint)
            }
            return@Canvas
        }
        val path = Path()
        list.forEachIndexed { index, point ->
            val x = if (list.size == 1) (left + right) / 2f else left + (right - left) * index / list.lastIndex
            // Visits are scaled against max. Since max is at least the largest value, non-negative
            // counts stay between top and bottom.
            val y = bottom - (bottom - top) * point.visits / max
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
            // A white fill under a blue ring makes each marker look hollow. The path is drawn
            // after the markers, so the line is painted over them.
            drawCircle(Color.White, 4.dp.toPx(), Offset(x, y))
            drawCircle(Color(0xFF1990FF), 4.dp.toPx(), Offset(x, y), style = Stroke(2.dp.toPx()))
        }
        drawPath(path, Color(0xFF1990FF), style = Stroke(2.dp.toPx(), cap = StrokeCap.Round))
        val labelPaint = Paint(paint).apply {
            textAlign = Paint.Align.CENTER
            textSize = 10.sp.toPx()
        }
        // The x labels use a second pass with the same x formula as the points. The two formulas
        // must change together or the labels drift off their points.
        list.forEachIndexed { index, point ->
            val x = if (list.size == 1) (left + right) / 2f else left + (right - left) * index / list.lastIndex
            // Only the last five characters of the day string are shown.
            drawContext.canvas.nativeCanvas.drawText(point.day.takeLast(5), x, bottom + 18.dp.toPx(), labelPaint)
        }
    }
}

@Composable
private fun VisitorRecordsCard(snapshot: VisitorStatisticsSnapshot, state: MainUiState) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(15.dp))
            .background(Color.White)
            .padding(horizontal = 14.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("浏览记录", color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        // The header row goes through the same cell weights as the record rows so the columns line
        // up.
        VisitorTableRow("头像", "昵称", "时间", "城市", true)
        HorizontalDivider(color = Color(0xFFCCCCCC))
        snapshot.records.forEach { record -> VisitorRecordRow(record) }
        when {
            state.visitorStatisticsLoading -> VisitorRecordsFooter("加载中...")
            state.visitorStatisticsMessage.isNotBlank() -> VisitorRecordsFooter(state.visitorStatisticsMessage)
            state.visitorStatisticsFinished -> VisitorRecordsFooter("没有更多了")
        }
    }
}

@Composable
private fun VisitorTableRow(c1: String, c2: String, c3: String, c4: String, header: Boolean) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(45.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // These weights must match those in VisitorRecordRow, where the avatar box takes the first
        // column's 0.9.
        VisitorCell(c1, Modifier.weight(0.9f), header)
        VisitorCell(c2, Modifier.weight(1.05f), header)
        VisitorCell(c3, Modifier.weight(1f), header)
        VisitorCell(c4, Modifier.weight(0.95f), header)
    }
}

@Composable
private fun VisitorRecordRow(record: VisitorRecord) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(45.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar sits centred in a fixed 32dp circle with a light grey background behind the
        // image.
        Box(Modifier.weight(0.9f), contentAlignment = Alignment.Center) {
            AsyncImage(
                model = record.avatarUrl,
                contentDescription = record.nickname,
                modifier = Modifier.size(32.dp).clip(CircleShape).background(Color(0xFFF2F2F2)),
                contentScale = ContentScale.Crop,
            )
        }
        VisitorCell(record.nickname, Modifier.weight(1.05f), false)
        VisitorCell(formatVisitorDate(record.createdAtEpochSeconds), Modifier.weight(1f), false)
        // A blank city is displayed as "N/A".
        VisitorCell(record.city.ifBlank { "N/A" }, Modifier.weight(0.95f), false)
    }
}

@Composable
private fun VisitorCell(value: String, modifier: Modifier, header: Boolean) {
    // A single line with an ellipsis keeps long text within the fixed 45dp row height.
    Text(
        text = value,
        modifier = modifier.padding(horizontal = 2.dp),
        color = Color.Black,
        fontSize = if (header) 15.sp else 13.sp,
        textAlign = TextAlign.Center,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun VisitorRecordsFooter(message: String) {
    // The footer text is grey and padded 4dp from the last row above it.
    Text(message, Modifier.padding(top = 4.dp), color = Color(0xFFAAAAAA), fontSize = 13.sp)
}

@Composable
private fun VisitorStatisticsStatus(message: String) {
    Text(
        message,
        Modifier.fillMaxWidth().padding(vertical = 30.dp),
        color = Color.White,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}

private fun formatVisitorDate(epochSeconds: Long): String {
    // A zero or negative timestamp yields an empty cell rather than a date.
    if (epochSeconds <= 0L) return ""
    // The "M/dd" pattern is applied in the device's default time zone. It pads only the day, so
    // the fifth of March prints as "3/05".
    val formatter = DateTimeFormatter.ofPattern("M/dd")
    return formatter.format(Instant.ofEpochSecond(epochSeconds).atZone(ZoneId.systemDefault()))
}
