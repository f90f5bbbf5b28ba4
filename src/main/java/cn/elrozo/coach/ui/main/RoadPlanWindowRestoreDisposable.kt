/*
 * Effect disposal that undoes the window changes made for the screen, using the saved system UI
 * visibility and orientation values.
 */
package cn.elrozo.coach.ui.main

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult

internal class RoadPlanWindowRestoreDisposable(
    private val activity: Activity?,
    private val originalSystemUiVisibility: Int,
    private val originalOrientation: Int,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.decorView?.systemUiVisibility = originalSystemUiVisibility
        // Visibility is reset on every dispose. The screen-on flag and the orientation are reset
        // only when the activity is not being recreated for a configuration change.
        if (activity?.isChangingConfigurations != true) {
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity?.requestedOrientation = originalOrientation
        }
    }
}
