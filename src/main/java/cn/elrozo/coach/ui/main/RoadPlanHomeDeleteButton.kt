/*
 * Renders a red text button that confirms deletion of a phone GPS route. A click first sets the
 * shared requested flag to true, then passes the route uuid to the delete callback. The button is
 * disabled while a submission is running.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class RoadPlanHomeDeleteButton(
    private val phoneGpsState: PhoneGpsCollectionUiState,
    private val deletePhoneGpsRequested: MutableState<Boolean>,
    private val onDeletePhoneGps: (String) -> Unit,
    private val routeUuid: String,
    private val deleteError: String?
) {
    @Composable
    operator fun invoke() {
        val enabled = !phoneGpsState.submitting
        // Keyed on the flag, callback and uuid, so a new click lambda is built only when one of
        // them changes.
        val onClick = remember(deletePhoneGpsRequested, onDeletePhoneGps, routeUuid) {
            {
                deletePhoneGpsRequested.value = true
                onDeletePhoneGps(routeUuid)
            }
        }
        TextButton(
            onClick = onClick,
            enabled = enabled
        ) {
            Text(
                text = deleteButtonText(phoneGpsState, deleteError),
                color = RoadRed
            )
        }
    }
}

private fun deleteButtonText(
    phoneGpsState: PhoneGpsCollectionUiState,
    deleteError: String?
): String {
    // Submitting is checked before the error, so the retry label never appears while a request is
    // in flight.
    return when {
        phoneGpsState.submitting -> "删除中"
        deleteError != null -> "重试删除"
        else -> "确认删除"
    }
}
