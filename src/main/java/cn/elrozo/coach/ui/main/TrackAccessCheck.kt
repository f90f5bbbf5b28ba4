/*
 * Asks the view model whether the track feature may be used. If access is granted, tracking is
 * turned on. If there was no paid order last month, or the check failed, a short toast is shown
 * instead.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.elrozo.coach.data.road.TrackOrderAccessResult

suspend fun runTrackAccessCheck(
    model: PhoneGpsExamViewModel,
    context: Context,
    trackAccessChecking: MutableState<Boolean>,
) {
    trackAccessChecking.value = true
    try {
        when (model.checkTrackAccess()) {
            TrackOrderAccessResult.Granted -> model.setTrackEnabled(true)
            TrackOrderAccessResult.NoPreviousMonthOrder -> Toast.makeText(
                context,
                "上个自然月没有有效付费订单，暂不能使用轨迹功能",
                Toast.LENGTH_SHORT,
            ).show()

            is TrackOrderAccessResult.CheckFailed -> Toast.makeText(
                context,
                "订单权限校验失败，请稍后重试",
                Toast.LENGTH_SHORT,
            ).show()
        }
    } finally {
        // This runs in finally, so the checking flag is reset even if the check throws or the
        // coroutine is cancelled.
        trackAccessChecking.value = false
    }
}
