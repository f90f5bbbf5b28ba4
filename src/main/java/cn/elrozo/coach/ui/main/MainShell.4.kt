package cn.elrozo.coach.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val TextPrimary = Color(0xFF333333)
private val TextSecondary = Color(0xFF999999)
private val DividerColor = Color(0xFFEDEDED)

// For route 12, appends an "id" query parameter unless the query already carries one.
fun RouteSpec.withCoachHomeId(coachHomeId: String): RouteSpec {
    if (id != 12) return this
    val params = query.trim().removePrefix("?").split('&')
    // Only the key before '=' is compared, so "uid=3" does not count as an id but a bare "id"
    // does. An empty query splits to [""], which never matches.
    val hasId = params.any { it.trimStart().substringBefore('=') == "id" }
    // A blank coachHomeId leaves the spec unchanged instead of appending an empty "id=".
    if (hasId || coachHomeId.isBlank()) return this
    // The leading '?' is dropped from the rebuilt query even when the original had one.
    val updated = buildString {
        append(query.trim().removePrefix("?"))
        // Inside buildString, isNotEmpty checks the builder, so '&' is added only when the old
        // query had content. For example, "?a=1" becomes "a=1&id=7", while an empty query becomes
        // "id=7".
        if (isNotEmpty()) append('&')
        append("id=$coachHomeId")
    }
    return copy(query = updated)
}

@Composable
private fun RouteLinkRow(
    spec: RouteSpec,
    onRouteClick: (RouteSpec) -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 58.dp)
            .clickable { onRouteClick(spec) }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the title and path shrink and ellipsize, so the fixed 78dp stage column
        // always keeps its space at the end.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = "${spec.id}. ${spec.title}",
                color = TextPrimary,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = spec.path,
                color = TextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            text = spec.stage,
            modifier = Modifier.width(78.dp),
            color = TextSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.End,
        )
    }
    // The 20dp start inset lines the divider up with the row's text padding.
    HorizontalDivider(
        modifier = Modifier.padding(start = 20.dp),
        color = DividerColor,
    )
}

@Composable
private fun MessageRow(
    title: String,
    subtitle: String,
    detail: String,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 72.dp)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            color = TextPrimary,
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Each Spacer sits inside its guard, so a blank subtitle or detail leaves no stray 5dp
        // gap.
        if (subtitle.isNotBlank()) {
            Spacer(Modifier.height(5.dp))
            Text(
                text = subtitle,
                color = TextSecondary,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (detail.isNotBlank()) {
            Spacer(Modifier.height(5.dp))
            Text(
                text = detail,
                color = TextSecondary,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
    HorizontalDivider(
        modifier = Modifier.padding(start = 20.dp),
        color = DividerColor,
    )
}
