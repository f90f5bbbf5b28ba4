/*
 * Renders one day cell in a weekday strip. The index picks a date from items, and the cell is
 * highlighted when that date equals currentDate. Tapping writes the date into selectedDate for the
 * caller. The top label shows a fixed text for today and weekdayText otherwise, and the bottom
 * label shows the day of the month.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate

private class BookingWeekdayItem(
    private val items: List<LocalDate>,
    private val currentDate: LocalDate,
    private val selectedDate: MutableState<LocalDate>,
    private val today: LocalDate,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val date = items[index]
        // Selection follows the currentDate passed in rather than reading selectedDate, so the
        // highlight changes only when the caller passes a new date.
        val selected = date == currentDate
        Column(
            modifier = Modifier
                .width(70.dp)
                .height(65.dp)
                .background(if (selected) BookingRed else Color.White)
                .clickable { selectedDate.value = date }
                .padding(top = 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (date == today) "今天" else weekdayText(date),
                color = if (selected) Color.White else Color.Black,
                fontSize = 17.sp,
            )
            Text(
                text = date.dayOfMonth.toString(),
                color = if (selected) Color.White else Color.Black,
                fontSize = 17.sp,
            )
        }
    }
}
