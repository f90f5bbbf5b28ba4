/*
 * Shows the exam fields from the state's directory as a scrollable list of single-line tappable
 * rows, or a gray notice when there are none. Tapping a row closes the picker through the shared
 * fieldsOpen flag and then passes the chosen field to onField.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.elrozo.coach.data.road.PhoneGpsExamField

@Composable
internal fun PhoneGpsRoutePickerFields(
    state: PhoneGpsExamUiState,
    onField: (PhoneGpsExamField) -> Unit,
    fieldsOpen: MutableState<Boolean>
) {
        // The list stops growing at 190dp, and longer lists scroll inside that height.
        Column(
            modifier = Modifier
                .heightIn(max = 190.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // A null directory or null field list becomes an empty list, so no rows are drawn and
            // the notice below appears.
            val fields = state.directory?.fields.orEmpty()
            fields.forEach { field ->
                val name = field.displayName
                // Keyed on onField and field, so each row keeps the same click lambda across
                // recompositions until either key changes.
                val select = remember(onField, field) {
                    {
                        // The flag is cleared before onField runs.
                        fieldsOpen.value = false
                        onField(field)
                    }
                }
                Text(
                    text = name,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = select)
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
            // Shown only when the field list is empty.
            if (fields.isEmpty()) {
                Text(
                    "当前城市暂无考场",
                    modifier = Modifier.padding(14.dp),
                    color = Color.Gray,
                    fontSize = 13.sp
                )
            }
        }
}
