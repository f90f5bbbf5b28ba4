/*
 * Draws one fixed-size cell in a lazy list. Tapping it opens the platform date picker, which
 * starts on currentDate, and stores the picked day in selectedDate as an ISO string. The cell's
 * look depends on whether currentDate appears in dates: if it does, the cell is white with a black
 * label; otherwise it is red with white text and also shows the month and day.
 */
package cn.elrozo.coach.ui.main

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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

private class BookingDateItem(
    private val dates: List<LocalDate>,
    private val currentDate: LocalDate,
    private val context: Context,
    private val selectedDate: MutableState<String>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // An empty dates list gives the unselected, red style.
        val selected = currentDate in dates
        // DatePickerDialog months are zero-based, so the month is decremented when opening and
        // incremented in the listener. For example, March comes back as 2 and is stored as month
        // 03.
        val openDatePickerAction = {
            DatePickerDialog(
                context,
                { _, year, month, day ->
                    selectedDate.value = LocalDate.of(year, month + 1, day).toString()
                },
                currentDate.year,
                currentDate.monthValue - 1,
                currentDate.dayOfMonth
            ).show()
        }
        // The top padding is 20dp when only the label shows and 6dp when the date line sits below
        // it.
        Column(
            modifier = Modifier
                .width(94.dp)
                .height(65.dp)
                .background(if (selected) Color.White else BookingRed)
                .clickable(onClick = openDatePickerAction)
                .padding(top = if (selected) 20.dp else 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(text = "选择日期", color = if (selected) Color.Black else Color.White, fontSize = 16.sp)
            if (!selected) {
                // Month and day are not zero-padded, so the fifth of March shows as 3-5.
                Text(
                    text = "${currentDate.monthValue}-${currentDate.dayOfMonth}",
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }
    }
}
