/*
 * Renders the bind-confirmation button. A click passes the typed phone text to onBindStudent and
 * hides the bind dialog only if the text matches the mobile-number pattern. The button is disabled
 * while a booking action is loading.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

private class BookingConfirmButton(
    private val state: MainUiState,
    private val phone: MutableState<String>,
    private val showBind: MutableState<Boolean>,
    private val onBindStudent: (String) -> Unit
) {
    @Composable
    operator fun invoke() {
        // onBindStudent runs before the check, so malformed input such as "12345" is still passed
        // on; the dialog just stays open.
        val openBookingAction = {
            onBindStudent(phone.value)
            // Close the bind dialog only for a well-formed mobile number
            if (Regex("^1[3-9]\\d{9}$").matches(phone.value)) {
                showBind.value = false
            }
        }
        Button(
            onClick = openBookingAction,
            enabled = !state.bookingActionLoading,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF939393)),
            content = bookingButtonContent
        )
    }
}
