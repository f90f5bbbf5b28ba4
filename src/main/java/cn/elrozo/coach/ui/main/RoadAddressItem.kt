/*
 * Adds one clickable, full-width row per province to a lazy list and styles each row by whether
 * its id equals the selection's province id. A tap only passes the item to the callback. The
 * highlight moves only when the caller recomposes with a new selection.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.RoadAddressSelection

// Province rows; the selected province gets a white background and a red marker on the left.
internal fun LazyListScope.roadProvinceItems(
    provinces: List<AddressItem>,
    selection: RoadAddressSelection,
    onSelectProvince: (AddressItem) -> Unit,
) {
    // No key is given, so rows are identified by their position in the list rather than by
    // province id.
    items(provinces) { item ->
        val selected = item.id == selection.provinceId
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(64.dp)
                .background(if (selected) Color.White else Color.Transparent)
                .clickable { onSelectProvince(item) },
            contentAlignment = Alignment.Center,
        ) {
            // Only the selected row gets this marker. Unselected rows hold just the label and the
            // divider.
            if (selected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.CenterStart)
                        .width(4.dp)
                        .height(28.dp)
                        .background(AddressRed),
                )
            }
            Text(
                text = roadProvinceLabel(item),
                color = if (selected) AddressRed else AddressText,
                fontSize = 18.sp,
                fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            )
            // It is placed last in the Box and aligned to the bottom, so it runs along the row's
            // lower edge, 10dp in from each side, over the row background.
            HorizontalDivider(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 10.dp),
                color = AddressDivider,
            )
        }
    }
}
