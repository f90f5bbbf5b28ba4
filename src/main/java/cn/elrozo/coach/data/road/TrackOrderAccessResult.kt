/*
 * Models three access-check outcomes: granted, no previous-month order, or failure with a reason.
 */
package cn.elrozo.coach.data.road

sealed interface TrackOrderAccessResult {
    data object Granted : TrackOrderAccessResult

    data object NoPreviousMonthOrder : TrackOrderAccessResult

    data class CheckFailed(
        val reason: String,
    ) : TrackOrderAccessResult
}
