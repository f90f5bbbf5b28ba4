/*
 * Draws the main-track header of a lazy list: an orange strip with a blue dot and two lines of
 * text, followed by a grey divider. It reads only draft.mainTrack and draft.distanceMeters and
 * keeps no state of its own.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.RoadPlanDraft

/**
 * As a LazyItemScope extension it is called inside an item block; the weight modifier below comes
 * from the Row's scope.
 */
@Composable
internal fun LazyItemScope.RoadMainTrackItem(
    draft: RoadPlanDraft,
) {
    val mainTrack = draft.mainTrack
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 42.dp)
            .background(Color(0xFFFF8A1A))
            .padding(horizontal = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(7.dp).background(RoadBlue, CircleShape))
        // The point count falls back to 0 when there is no main track or it has no points. The
        // distance goes through format(1) with an m suffix. Weight 1f lets the text fill the width
        // the dot leaves, and text past two lines is cut with an ellipsis.
        Text(
            "主轨迹 (${mainTrack?.points?.size ?: 0})\n${draft.distanceMeters.format(1)}m",
            Modifier
                .weight(1f)
                .padding(start = 6.dp),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis
        )
    }
    // The divider is a second child of the same item, emitted after the row.
    HorizontalDivider(color = Color(0xFFDADDE1))
}
