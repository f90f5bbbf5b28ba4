package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.RoadAnchor
import cn.elrozo.coach.data.road.RoadFeature
import cn.elrozo.coach.data.road.RoadProjectItem

/**
 * Fills the parent box as a picker wheel: the list scrolls under a fixed centre band, and the
 * selected project is scrolled into that band.
 */
@Composable
internal fun BoxWithConstraintsScope.RoadProjectWheelContent(
    selectedId: String,
    projectIds: List<String>,
    projects: List<RoadProjectItem>,
    listState: LazyListState,
    message: String,
    locked: Boolean,
    features: List<RoadFeature>,
    anchors: List<RoadAnchor>,
    onSelect: (String) -> Unit
) {
    val itemHeight = 64.dp
    // Padding above and below the list so the first and last items can reach the centre band
    val contentPadding = ((maxHeight - itemHeight) / 2).coerceAtLeast(0.dp)

    // The padding in pixels serves as a key of the effect below, so a resize that changes it is
    // seen.
    val verticalPaddingPx = with(LocalDensity.current) { contentPadding.roundToPx() }
    // Re-runs when the selection, the id list or the padding changes. A resize that changes the
    // padding re-centres the selection.
    LaunchedEffect(selectedId, projectIds, verticalPaddingPx) {
        val index = projects.indexOfFirst { it.id == selectedId }
        // If no project matches selectedId, the list is left where it is.
        if (index >= 0) {
            // With no offset the item sits just below the top content padding, so it lands in the
            // centre band. For example, a 200dp box gives (200 - 64) / 2 = 68dp.
            listState.animateScrollToItem(index)
        }
    }

    // An empty list shows the message, or a fallback text when the message is blank, instead of
    // the wheel. The band below is still drawn.
    if (projects.isEmpty()) {
        Text(
            text = message.ifBlank { "\u6682\u65e0\u9879\u76ee" },
            color = RoadRed,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.align(Alignment.Center).padding(6.dp)
        )
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(vertical = contentPadding),
            flingBehavior = rememberSnapFlingBehavior(listState),
            userScrollEnabled = !locked
        ) {
            // Keying by id keeps item state tied to a project when the list reorders. Ids must be
            // unique, or LazyColumn throws.
            items(projects, key = RoadProjectItem::id) { project ->
                RoadProjectWheelItem(
                    project = project,
                    selected = project.id == selectedId,
                    features = features,
                    anchors = anchors,
                    itemHeight = itemHeight,
                    locked = locked,
                    onSelect = onSelect
                )
            }
        }
    }
    // Highlight band marking the selected row in the middle of the wheel
    Box(
        modifier = Modifier
            .align(Alignment.Center)
            .fillMaxWidth()
            .height(itemHeight)
            .background(RoadYellow.copy(alpha = .08f)),
    )
}
