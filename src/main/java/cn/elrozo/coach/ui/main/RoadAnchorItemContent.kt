/*
 * Renders one row of a lazy list of road anchors as a small red label, taking the anchor at the
 * given index from the list held at construction, so the index must lie within that list.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elrozo.coach.data.road.RoadAnchor
import cn.elrozo.coach.data.road.roleName

internal class RoadAnchorItemContent(
    private val items: List<RoadAnchor>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val anchor = items[index]
        // An anchor with a point role shows that role's name with 点 · 已关联. Otherwise it shows a
        // one-based number, so index 2 gives 锚点 3, and · 起步 is added when automaticStart is set.
        val text = anchor.pointRole?.let { roleName(it) + "点 · 已关联" }
            ?: "锚点 ${index + 1}${if (anchor.automaticStart) " · 起步" else ""}"
        Text(
            text = text,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            color = RoadRed,
            fontSize = 12.sp,
        )
    }
}
