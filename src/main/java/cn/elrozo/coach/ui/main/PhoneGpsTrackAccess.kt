/*
 * Checks whether the track feature may open, then opens it or shows a short toast.
 * checkTrackAccessAndShow raises a busy flag and asks the view model. On Granted it opens the
 * track. A missing previous-month order and a failed check each get their own toast.
 * PhoneGpsKm3TrackAccessCheck wraps the call as a suspend lambda.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import cn.elrozo.coach.data.road.TrackOrderAccessResult
import kotlinx.coroutines.CoroutineScope

internal suspend fun checkTrackAccessAndShow(
    viewModel: PhoneGpsCollectionViewModel,
    context: Context,
    trackAccessChecking: MutableState<Boolean>,
    showTrack: MutableState<Boolean>,
) {
    // The flag is raised before the suspending check, so the UI can show the check as in progress.
    trackAccessChecking.value = true
    try {
        when (viewModel.checkTrackAccess()) {
            TrackOrderAccessResult.Granted -> showTrack.value = true
            TrackOrderAccessResult.NoPreviousMonthOrder -> {
                Toast.makeText(context, "上个自然月没有有效付费订单，暂不能使用轨迹功能", Toast.LENGTH_SHORT).show()
            }
            is TrackOrderAccessResult.CheckFailed -> {
                Toast.makeText(context, "订单权限校验失败，请稍后重试", Toast.LENGTH_SHORT).show()
            }
        }
    } finally {
        // The flag is cleared in finally, so it resets even when the check throws or the coroutine
        // is cancelled.
        trackAccessChecking.value = false
    }
}

/**
 * The track button's check as a coroutine body, so the layout can launch it in its scope.
 */
internal class PhoneGpsKm3TrackAccessCheck(
    private val viewModel: PhoneGpsCollectionViewModel,
    private val context: Context,
    private val trackAccessChecking: MutableState<Boolean>,
    private val showTrack: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        checkTrackAccessAndShow(viewModel, context, trackAccessChecking, showTrack)
    }
}
