/*
 * Renders one row of a lazy list of road features as a single line, taking the feature at the
 * given index from the held list. The draft supplies its anchors so each row can append the
 * summary from roadProjectRoleSummary.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elrozo.coach.data.road.RoadFeature
import cn.elrozo.coach.data.road.RoadPlanDraft

internal class RoadFeatureItemContent(
    private val items: List<RoadFeature>,
    private val draft: RoadPlanDraft,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val feature = items[index]
        // The text is the one-based position, then the name, then the role summary, so index 0
        // shows as 1. followed by the name. One line with an ellipsis keeps rows the same height
        // when a summary is long.
        Text(
            text = "${index + 1}. ${feature.name} ${roadProjectRoleSummary(feature, draft.anchors)}",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            fontSize = 12.sp,
        )
    }
}
