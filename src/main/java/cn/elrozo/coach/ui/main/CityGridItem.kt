/*
 * Draws one city cell of a selection grid as a bordered, rounded box with a one-line label. When
 * the item's id matches the selection's cityId, the border and text turn AddressRed; otherwise
 * they stay grey. A tap runs a SelectCityAction built from onSelectCity and the item, remembered
 * so it is rebuilt only when either changes.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.RoadAddressSelection

@Composable
internal fun CityGridItem(
    item: AddressItem,
    selection: RoadAddressSelection,
    onSelectCity: (AddressItem) -> Unit,
) {
    // Selection is decided by id equality alone, so any items sharing an id all show as selected.
    val isSelected = item.id == selection.cityId
    // Padding comes first, so the 5dp gap lies outside the outline: the outlined, clickable area
    // is 48dp tall and the whole cell is 58dp.
    Box(
        modifier = Modifier
            .padding(horizontal = 5.dp, vertical = 5.dp)
            .fillMaxWidth()
            .height(48.dp)
            .border(
                width = 1.dp,
                color = if (isSelected) AddressRed else Color(0xFFD2D2D2),
                shape = RoundedCornerShape(8.dp),
            )
            .clickable(onClick = remember(onSelectCity, item) { SelectCityAction(onSelectCity, item) }),
        contentAlignment = Alignment.Center,
    ) {
        // A long label is cut to one line with an ellipsis rather than wrapping, so every cell
        // keeps the same height.
        Text(
            text = roadCityLabel(item, isSelected),
            color = if (isSelected) AddressRed else Color(0xFF999999),
            fontSize = 15.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
