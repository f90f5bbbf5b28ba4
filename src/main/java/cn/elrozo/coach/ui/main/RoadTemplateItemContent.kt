/*
 * Adds one full-width clickable row per project to a lazy list, showing an icon picked by
 * functionName beside the project name; tapping a row hands the whole project to onSelect.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.elrozo.coach.data.road.RoadProjectItem

internal fun LazyListScope.roadTemplateItems(
    projects: List<RoadProjectItem>,
    onSelect: (RoadProjectItem) -> Unit
) {
    // Keying rows by id ties each row to its project when the list changes, so ids must be unique
    // within projects, since a lazy list rejects duplicate keys.
    items(projects, key = RoadProjectItem::id) { project ->
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().clickable(onClick = { onSelect(project) }).padding(vertical = 8.dp),
        ) {
            RoadProjectIcon(project.functionName)
            // The start padding spaces the name 10dp from the icon.
            Text(project.name, modifier = Modifier.padding(start = 10.dp))
        }
    }
}
