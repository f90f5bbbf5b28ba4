/*
 * Animates the list to the first project whose id equals selectedId, or does nothing when none
 * matches.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.lazy.LazyListState
import cn.elrozo.coach.data.road.RoadProjectItem

private suspend fun scrollToSelectedProject(
    projects: List<RoadProjectItem>,
    selectedId: String?,
    listState: LazyListState,
    verticalPaddingPx: Int
) {
    val selectedIndex = projects.indexOfFirst { it.id == selectedId }
    if (selectedIndex >= 0) {
        // The negative offset places the item verticalPaddingPx pixels below the top edge of the
        // viewport.
        listState.animateScrollToItem(selectedIndex, -verticalPaddingPx)
    }
}
