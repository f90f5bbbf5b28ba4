/*
 * A click action that stores its captured date in selectedDate as an ISO yyyy-MM-dd string.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.MutableState
import java.time.LocalDate

private class SelectDateAction(
    private val date: LocalDate,
    private val selectedDate: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedDate.value = date.toString()
    }
}
