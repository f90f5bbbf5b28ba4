/*
 * Renders the detail page for one route from a RouteSpec: a header bar, a summary card, then a
 * body chosen by the route's kind. Each kind's template builds its body from the same small
 * helpers (SectionTitle, ActionRow, TextPanel, PrimaryAction and MetricGrid), so spacing and
 * colors stay consistent across kinds. The templates only read the spec's path, summary and items
 * list. The header reads title and stage. Local input state (search text, form fields, switch,
 * slider) lives in rememberSaveable, so it survives recreation and is rebuilt when the route's
 * path changes.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette shared by every composable in this file; only BrandYellow and PageBackground are reused
 * outside the header, rows and panels.
 */
private val BrandYellow = Color(0xFFFFD102)
private val PageBackground = Color(0xFFF7F7F7)
private val TextPrimary = Color(0xFF333333)
private val TextSecondary = Color(0xFF777777)
private val DividerColor = Color(0xFFEDEDED)
private val SoftYellow = Color(0xFFFFF6C7)

/**
 * Entry point: the caller owns navigation and passes onBack, which only the header's back text
 * invokes.
 */
@Composable
fun RouteDetailScreen(
    route: RouteSpec,
    onBack: () -> Unit,
) {
    // The outer column carries the grey page background, while the inner column below paints the
    // route content white and adds 24dp at the bottom.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(PageBackground),
    ) {
        DetailHeader(spec = route, onBack = onBack)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(bottom = 24.dp),
        ) {
            SummaryBlock(spec = route)
            // Picks exactly one template per RouteKind; a new kind needs its own branch here, or
            // its page shows only the header and summary.
            when (route.kind) {
                RouteKind.Dashboard -> DashboardTemplate(route)
                RouteKind.List -> ListTemplate(route)
                RouteKind.Detail -> DetailTemplate(route)
                RouteKind.Form -> FormTemplate(route)
                RouteKind.Settings -> SettingsTemplate(route)
                RouteKind.Road -> RoadTemplate(route)
                RouteKind.Device -> DeviceTemplate(route)
                RouteKind.Web -> WebTemplate(route)
                RouteKind.Poster -> PosterTemplate(route)
                RouteKind.Scan -> ScanTemplate(route)
                RouteKind.Static -> StaticTemplate(route)
                RouteKind.Update -> UpdateTemplate(route)
                RouteKind.Skipped -> SkippedTemplate(route)
            }
        }
    }
}

/**
 * Header row with a back label, the route title and its stage. The divider is emitted after the
 * Row, so in the caller's Column it sits directly below the bar.
 */
@Composable
private fun DetailHeader(
    spec: RouteSpec,
    onBack: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(Color.White)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clickable comes before the padding, so the tap area covers the padded 40dp-high box
        // rather than just the glyphs.
        Text(
            text = "返回",
            modifier = Modifier
                .height(40.dp)
                .clickable(onClick = onBack)
                .padding(horizontal = 6.dp, vertical = 10.dp),
            color = TextPrimary,
            fontSize = 15.sp,
        )
        // weight(1f) gives the title all width left over by the back label and the fixed 72dp
        // stage slot, and long titles are cut to one ellipsized line.
        Text(
            text = spec.title,
            modifier = Modifier.weight(1f),
            color = TextPrimary,
            fontSize = 18.sp,
            fontWeight = FontWeight.Medium,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        Text(
            text = spec.stage,
            modifier = Modifier.width(72.dp),
            color = TextSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.End,
        )
    }
    HorizontalDivider(color = DividerColor)
}

@Composable
private fun SummaryBlock(spec: RouteSpec) {
    // Modifier order matters: the first padding is an outer margin, the background is drawn inside
    // it, and the second 14dp padding insets the text within the tinted card.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 16.dp)
            .background(SoftYellow, RoundedCornerShape(8.dp))
            .padding(14.dp),
    ) {
        Text(text = spec.path, color = TextSecondary, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Text(text = spec.summary, color = TextPrimary, fontSize = 15.sp, lineHeight = 21.sp)
    }
}

/**
 * Shows up to the first four items as tiles, then lists every item again as rows; only the row at
 * index 0 gets the first status label.
 */
@Composable
private fun DashboardTemplate(spec: RouteSpec) {
    MetricGrid(spec.items.take(4))
    SectionTitle("数据概览")
    spec.items.forEachIndexed { index, item ->
        ActionRow(item, if (index == 0) "已接入" else "可查看")
    }
}

/**
 * The search query is stored, but the item rows below are built from the full items list
 * regardless of its value.
 */
@Composable
private fun ListTemplate(spec: RouteSpec) {
    // spec.path is a rememberSaveable input, so navigating to a route with another path resets the
    // query to empty.
    var query by rememberSaveable(spec.path) { mutableStateOf("") }
    SectionTitle("筛选")
    OutlinedTextField(
        value = query,
        onValueChange = { query = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        label = { Text("搜索") },
        singleLine = true,
    )
    Spacer(Modifier.height(12.dp))
    spec.items.forEachIndexed { index, item ->
        ActionRow(item, "第 ${index + 1} 项")
    }
}

/**
 * Joins items into bulleted lines; with no items the panel shows empty text.
 */
@Composable
private fun DetailTemplate(spec: RouteSpec) {
    SectionTitle("详情")
    TextPanel(spec.items.joinToString("\n") { "• $it" })
    PrimaryAction("分享")
}

/**
 * Two text fields whose labels come from the first two items, with the last item naming the
 * button.
 */
@Composable
private fun FormTemplate(spec: RouteSpec) {
    // Each field gets its own saved slot keyed on path plus a suffix, so both reset together when
    // the path changes.
    var first by rememberSaveable(spec.path + "first") { mutableStateOf("") }
    var second by rememberSaveable(spec.path + "second") { mutableStateOf("") }
    SectionTitle("表单")
    OutlinedTextField(
        value = first,
        onValueChange = { first = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        label = { Text(spec.items.getOrNull(0) ?: "字段") },
        singleLine = true,
    )
    Spacer(Modifier.height(12.dp))
    OutlinedTextField(
        value = second,
        onValueChange = { second = it },
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        label = { Text(spec.items.getOrNull(1) ?: "备注") },
        singleLine = true,
    )
    // Labels fall back independently: with items ["A"], the first label and the button both read
    // "A" and the second label uses its fallback; with no items all three use fallbacks.
    PrimaryAction(spec.items.lastOrNull() ?: "保存")
}

/**
 * A switch (starting on) and a slider (starting at 0.60) whose values are saved per path, followed
 * by one row per item.
 */
@Composable
private fun SettingsTemplate(spec: RouteSpec) {
    var enabled by rememberSaveable(spec.path + "enabled") { mutableStateOf(true) }
    var value by rememberSaveable(spec.path + "value") { mutableFloatStateOf(0.60f) }
    SectionTitle("设置")
    Row(
        modifier = Modifier
            .height(58.dp)
            .fillMaxWidth()
            .padding(horizontal = 18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("启用", modifier = Modifier.weight(1f), color = TextPrimary, fontSize = 15.sp)
        Switch(checked = enabled, onCheckedChange = { enabled = it })
    }
    Text(
        text = "音量/强度",
        modifier = Modifier.padding(horizontal = 18.dp),
        color = TextSecondary,
        fontSize = 13.sp,
    )
    // No valueRange is passed, so the slider uses its default 0f..1f range and 0.60f starts it
    // just past the middle.
    Slider(value = value, onValueChange = { value = it }, modifier = Modifier.padding(horizontal = 18.dp))
    spec.items.forEach { item -> ActionRow(item, "可配置") }
}

/**
 * A tinted placeholder panel, then one row per item with a status picked by substring.
 */
@Composable
private fun RoadTemplate(spec: RouteSpec) {
    SectionTitle("路考面板")
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(180.dp)
            .padding(horizontal = 18.dp)
            .border(1.dp, DividerColor, RoundedCornerShape(8.dp))
            .background(Color(0xFFEAF3EF), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = "线路轨迹 / 判定面板", color = TextPrimary, fontSize = 17.sp)
    }
    Spacer(Modifier.height(12.dp))
    // contains is case-sensitive, so "GPS signal" gets the first status while "gps signal" gets
    // the second.
    spec.items.forEach { item ->
        ActionRow(item, if (item.contains("GPS") || item.contains("RTK")) "真机验收" else "已建UI")
    }
}

/**
 * Two fixed rows come before the per-item rows, so the list always has at least two entries.
 */
@Composable
private fun DeviceTemplate(spec: RouteSpec) {
    SectionTitle("设备状态")
    ActionRow("连接状态", "虚拟机仅显示 UI")
    ActionRow("最近数据", "等待真机")
    spec.items.forEach { item -> ActionRow(item, "待真机") }
    PrimaryAction("开始扫描")
}

/**
 * The placeholder box echoes spec.path under its label, then one row per item.
 */
@Composable
private fun WebTemplate(spec: RouteSpec) {
    SectionTitle("WebView")
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .padding(horizontal = 18.dp)
            .border(1.dp, DividerColor, RoundedCornerShape(8.dp))
            .background(Color.White, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "H5 容器", color = TextPrimary, fontSize = 18.sp)
            Spacer(Modifier.height(8.dp))
            Text(text = spec.path, color = TextSecondary, fontSize = 12.sp)
        }
    }
    spec.items.forEach { item -> ActionRow(item, "UI已建") }
}

@Composable
private fun PosterTemplate(spec: RouteSpec) {
    SectionTitle("海报")
    // The 58dp side padding narrows the poster preview well inside the page's usual 18dp margin.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)
            .padding(horizontal = 58.dp)
            .border(1.dp, DividerColor, RoundedCornerShape(8.dp))
            .background(Color(0xFFFFF8E1), RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = "海报预览", color = TextPrimary, fontSize = 20.sp)
    }
    spec.items.forEach { item -> ActionRow(item, "可操作") }
    PrimaryAction("生成海报")
}

/**
 * A dark frame with a bordered inner box, then one row per item.
 */
@Composable
private fun ScanTemplate(spec: RouteSpec) {
    SectionTitle("扫码")
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(260.dp)
            .padding(horizontal = 38.dp)
            .background(Color.Black, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        // The inner box is 180dp inside a 260dp parent and is centered by contentAlignment,
        // leaving 40dp of dark frame above and below.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(180.dp)
                .padding(horizontal = 24.dp)
                .border(2.dp, BrandYellow, RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(text = "取景框", color = Color.White, fontSize = 18.sp)
        }
    }
    spec.items.forEach { item -> ActionRow(item, "待摄像头") }
}

/**
 * The summary appears both in SummaryBlock and at the top of this panel.
 */
@Composable
private fun StaticTemplate(spec: RouteSpec) {
    SectionTitle("内容")
    // A blank line separates the summary from the bullets; with no items the text simply ends in
    // two newlines.
    TextPanel(spec.summary + "\n\n" + spec.items.joinToString("\n") { "• $it" })
}

/**
 * Every row and the button text are fixed strings; nothing from spec is read.
 */
@Composable
private fun UpdateTemplate(spec: RouteSpec) {
    SectionTitle("版本更新")
    ActionRow("当前版本", "0.1.0")
    ActionRow("最新版本", "等待接口")
    ActionRow("安装方式", "APK")
    PrimaryAction("检查更新")
}

@Composable
private fun SkippedTemplate(spec: RouteSpec) {
    SectionTitle("状态")
    TextPanel(spec.summary)
}

/**
 * Lays items out two per row as equal-width tiles, each showing the item name with the same fixed
 * status text.
 */
@Composable
private fun MetricGrid(items: List<String>) {
    Column(
        modifier = Modifier.padding(horizontal = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // chunked(2) pairs items in order: three items give rows [a, b] and [c].
        items.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { item ->
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .height(76.dp)
                            .background(PageBackground, RoundedCornerShape(8.dp))
                            .padding(12.dp),
                    ) {
                        Text(text = item, color = TextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Spacer(Modifier.height(8.dp))
                        Text(text = "已接入", color = TextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                    }
                }
                // A lone last tile gets a weighted spacer beside it, so it keeps half the width
                // instead of stretching across the row.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/**
 * Section heading with an 18dp top gap that separates it from whatever precedes it.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(start = 18.dp, top = 18.dp, bottom = 8.dp),
        color = TextPrimary,
        fontSize = 16.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * One list row plus an indented divider; callers emit many in sequence inside the content Column.
 */
@Composable
private fun ActionRow(title: String, end: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 54.dp)
            .padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title takes the remaining width and wraps if long, while the end text keeps its
        // natural width.
        Text(text = title, modifier = Modifier.weight(1f), color = TextPrimary, fontSize = 15.sp)
        Text(text = end, color = TextSecondary, fontSize = 13.sp, textAlign = TextAlign.End)
    }
    // The divider starts 18dp in, lining up with the row's text rather than the screen edge.
    HorizontalDivider(modifier = Modifier.padding(start = 18.dp), color = DividerColor)
}

/**
 * Same padding-background-padding order as SummaryBlock, giving an outer margin and an inner inset
 * around the text.
 */
@Composable
private fun TextPanel(text: String) {
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 12.dp)
            .background(PageBackground, RoundedCornerShape(8.dp))
            .padding(14.dp),
        color = TextPrimary,
        fontSize = 15.sp,
        lineHeight = 23.sp,
    )
}

/**
 * Full-width button used at the end of several templates.
 */
@Composable
private fun PrimaryAction(text: String) {
    // The 8dp top padding is applied inside the fixed 50dp height, so the button's visible area is
    // 42dp tall with an 8dp gap above it.
    Button(
        onClick = {},
        modifier = Modifier
            .fillMaxWidth()
            .height(50.dp)
            .padding(horizontal = 18.dp)
            .padding(top = 8.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = BrandYellow,
            contentColor = Color.Black,
        ),
    ) {
        Text(text = text, fontSize = 16.sp)
    }
}
