/*
 * Draws one row of a lazy list of road anchors as a clickable column with a bold title and a
 * one-line muted status. The class holds the anchor list, the current selection, the draft, the
 * project features and a selection callback. invoke looks up the anchor at the given index,
 * derives its snapped point, suggestions and linked project, then lays them out. A tap only
 * reports the anchor id back; the highlight changes only when the caller builds the row again with
 * a new selected value.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.RoadAnchor
import cn.elrozo.coach.data.road.RoadFeature
import cn.elrozo.coach.data.road.RoadPlanDraft
import cn.elrozo.coach.data.road.anchorSuggestions
import cn.elrozo.coach.data.road.roleName
import cn.elrozo.coach.data.road.snappedPoint

internal class RoadAnchorItem(
    private val items: List<RoadAnchor>,
    private val selected: RoadAnchor?,
    private val draft: RoadPlanDraft,
    private val onSelectAnchor: (String) -> Unit,
    private val projects: List<RoadFeature>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val anchor = items[index]
        // Selection matches by id, so a null selected highlights no row.
        val isSelected = anchor.id == selected?.id
        val point = draft.snappedPoint(anchor)
        // Suggestions are joined with "/", so ["A","B"] becomes "A/B"; an empty or blank result
        // falls back to the manual-choice label.
        val level = draft.anchorSuggestions(anchor).joinToString("/").ifBlank { "人工选择" }
        // An anchor without projectClientId, or whose id matches no feature's clientId, stays
        // unlinked.
        val project = anchor.projectClientId?.let { id -> projects.firstOrNull { it.clientId == id } }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isSelected) RoadYellow.copy(alpha = 0.45f) else Color.Transparent,
                    shape = RoundedCornerShape(4.dp)
                )
                .clickable {
                    onSelectAnchor(anchor.id)
                }
                .padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Linked anchors show the project name and role name; others show their 1-based
            // position, so index 0 reads as anchor 1, plus an automatic-start tag.
            Text(
                text = project?.let { "${it.name} · ${roleName(anchor.pointRole.orEmpty())}点" }
                    ?: "锚点 ${index + 1}${if (anchor.automaticStart) " · 自动起步" else ""}",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            // The status line shows the linked tag or the suggestions, then the snapped point's
            // fixType or a no-point label, then a tag for manual adjustment.
            Text(
                text = (project?.let { "已关联 · " }
                    ?: "建议 $level · ")
                        + (point?.fixType ?: "无轨迹点")
                        + if (anchor.manuallyAdjusted) " · 已微调" else "",
                color = RoadMuted,
                fontSize = 11.sp,
                maxLines = 1
            )
        }
    }
}
