/*
 * Draws the city choices from the current UI state as a scrollable column and invokes like a
 * composable function. Tapping a row first closes the list through the shared open flag and then
 * passes the chosen city to the caller's callback.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.PhoneGpsExamCity

class PhoneGpsCityListContent(
    private val state: PhoneGpsExamUiState,
    private val onCity: (PhoneGpsExamCity) -> Unit,
    private val citiesOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The height is capped at 190dp and the content scrolls, so a long city list stays inside
        // a fixed-size dropdown area.
        Column(Modifier.heightIn(max = 190.dp).verticalScroll(rememberScrollState())) {
            // Rows follow the order of state.cities, and each name is limited to one line with an
            // ellipsis.
            state.cities.forEach { item ->
                Text(
                    item.cityName,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { citiesOpen.value = false;onCity(item) }
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                )
            }
            // The grey placeholder appears only when the list is empty, taking the place of any
            // rows.
            if (state.cities.isEmpty()) {
                Text(
                    "当前省暂无城市",
                    color = Color.Gray,
                    fontSize = 13.sp,
                    modifier = Modifier.padding(14.dp),
                )
            }
        }
    }
}
