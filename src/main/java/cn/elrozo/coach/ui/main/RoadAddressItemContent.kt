/*
 * Draws one tappable, fixed-height grid cell for an address item, centring its tag, or its title
 * when the tag is blank, on a single ellipsized line. Tapping runs a SelectFieldLauncher built
 * from the caller's scope, selection callback, context and back action, so the suspend selection
 * runs in a coroutine rather than during composition.
 */
package cn.elrozo.coach.ui.main

import android.content.Context

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.RoadAddressSelection

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one selectable field cell of the grid, highlighting the field matching the selection.
 */
@Composable
internal fun RoadAddressItemContent(
    item: AddressItem,
    selection: RoadAddressSelection,
    scope: CoroutineScope,
    onSelectField: suspend (AddressItem) -> Boolean,
    context: Context,
    onBack: () -> Unit,
) {
    // Highlighting depends only on the id matching selection.fieldId, so any item sharing that id
    // is highlighted too.
    val isSelected = item.id == selection.fieldId
    // Keep the same click handler across recompositions while its inputs are unchanged
    val onClick =
        remember(scope, onSelectField, item, context, onBack) {
            SelectFieldLauncher(
                scope = scope,
                onSelectField = onSelectField,
                field = item,
                context = context,
                onBack = onBack,
            )
        }
    // A fixed 58dp height keeps every cell the same size, whatever its label length.
    Box(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(58.dp)
                .clickable(
                    onClick = onClick,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // Selected cells use AddressRed in bold; all others use AddressText at normal weight.
        Text(
            text = item.tag.ifBlank { item.title },
            color = if (isSelected) AddressRed else AddressText,
            fontSize = 16.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
