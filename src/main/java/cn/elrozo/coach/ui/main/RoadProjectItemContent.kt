/*
 * Draws one row of a lazy list of road projects. An instance holds the whole item list, the
 * selected id, the feature and anchor lists and the row height, and invoke is called with an index
 * to draw that row. Tapping the row passes its item to onSelect unless locked is true.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elrozo.coach.data.road.RoadAnchor
import cn.elrozo.coach.data.road.RoadFeature
import cn.elrozo.coach.data.road.RoadProjectItem

private class RoadProjectItemContent(
    private val items: List<RoadProjectItem>,
    private val selectedId: String,
    private val features: List<RoadFeature>,
    private val anchors: List<RoadAnchor>,
    private val itemHeight: Dp,
    private val locked: Boolean,
    private val onSelect: (RoadProjectItem) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws IndexOutOfBoundsException.
        val item = items[index]
        // Selection is by id match, so several items sharing selectedId would all draw as
        // selected.
        val selected = item.id == selectedId
        val captureCount = roadProjectCaptureCount(item, features, anchors)
        // The background comes after graphicsLayer, so the tint is scaled with the row. Clickable
        // comes before padding, so the padded edge is tappable too.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .height(itemHeight)
                .graphicsLayer {
                    // 选中项略微放大
                    val scale = if (selected) 1.1f else 1f
                    // Layer scaling applies only when drawing, so layout keeps itemHeight. A 48.dp
                    // row draws about 52.8.dp tall and overlaps its neighbours.
                    scaleX = scale
                    scaleY = scale
                }
                .background(if (selected) RoadYellow.copy(alpha = .36f) else Color.Transparent)
                .clickable(enabled = !locked) { onSelect(item) }
                .padding(horizontal = 3.dp, vertical = 2.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            RoadProjectIcon(item.functionName, 34.dp)
            // One line with an ellipsis keeps long names from pushing the column past itemHeight.
            Text(item.name, fontSize = 10.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Center, overflow = TextOverflow.Ellipsis, maxLines = 1)
            // The capture caption shows only for a positive count, so zero adds no line.
            if (captureCount > 0) {
                Text(
                    text = "已采 ${captureCount} 次",
                    color = RoadGreen,
                    fontSize = 9.sp,
                )
            }
        }
    }
}
