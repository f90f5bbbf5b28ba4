/*
 * A click action that replaces the selected bookings with a list captured at construction.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.MutableState
import cn.elrozo.coach.data.book.BookClassItem

private class SelectBookingsAction(
    private val bookings: List<BookClassItem>,
    private val selectedBookings: MutableState<List<BookClassItem>>
) : () -> Unit {
    override fun invoke() {
        // An empty list leaves the previous selection unchanged instead of clearing it.
        if (bookings.isNotEmpty()) {
            selectedBookings.value = bookings
        }
    }
}
