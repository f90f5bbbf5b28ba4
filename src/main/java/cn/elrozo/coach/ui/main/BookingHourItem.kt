/*
 * Renders one hour cell of the booking grid. The index picks an hour from items, and the card gets
 * that hour's bookings from the state's booking snapshot.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class BookingHourItem(
    private val items: List<Int>,
    private val state: MainUiState,
    private val selectedBookings: MutableState<List<OccupiedClassBooking>?>,
) : @Composable LazyGridItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        val hour = items[index]
        // With no snapshot, or no bookings at that hour, the card gets an empty list.
        val bookings = state.bookingSnapshot?.bookingsAt(hour).orEmpty()
        BookingHourCard(
            hour = hour,
            bookings = bookings,
            onOccupied = { selectedBookings.value = bookings },
        )
    }
}
