/*
 * Runs when the phone GPS screen's effect is disposed. It stops the view model's work and the
 * location hardware, then puts back the window cutout mode, bar colors, system UI flags,
 * keep-screen-on flag and orientation that were captured before entry.
 */
package cn.elrozo.coach.ui.main

import android.app.Activity
import android.view.View
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import cn.elrozo.coach.location.RoadHardwareController

class PhoneGpsScreenDisposer(
    private val viewModel: PhoneGpsExamViewModel?,
    private val hardwareController: RoadHardwareController,
    private val owner: Any,
    private val decorView: View?,
    private val rehideSystemBars: Runnable,
    private val activity: Activity?,
    private val previousOrientation: Int,
    private val previousStatusBarColor: Int,
    private val previousNavigationBarColor: Int,
    private val previousSystemUi: Int,
    private val previouslyKeptScreenOn: Boolean,
    private val previousCutoutMode: Int,
) : DisposableEffectResult {
    override fun dispose() {
        // 退出页面时撤销硬件采集，并恢复进入前的窗口与方向设置。
        viewModel?.abort()
        viewModel?.resetTrackEnabled()
        // The sink is unbound only when a view model exists, but location updates are stopped
        // either way.
        if (viewModel != null) hardwareController.unbindPhoneGpsSink(owner)
        hardwareController.stopLocation()
        decorView?.removeCallbacks(rehideSystemBars)
        decorView?.setOnSystemUiVisibilityChangeListener(null)
        activity?.window?.let { exitWindow ->
            WindowCompat.setDecorFitsSystemWindows(exitWindow, true)
            val layoutParams =
                exitWindow.attributes.apply { layoutInDisplayCutoutMode = previousCutoutMode }
            // The changed attributes are assigned back to the window so that the restored cutout
            // mode takes effect.
            exitWindow.attributes = layoutParams
            exitWindow.statusBarColor = previousStatusBarColor
            exitWindow.navigationBarColor = previousNavigationBarColor
            exitWindow.decorView.systemUiVisibility = previousSystemUi
            // The flag is cleared only if it was not already set before entry, so a keep-screen-on
            // that was set earlier stays in place.
            if (!previouslyKeptScreenOn) exitWindow.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // While the activity is being recreated for a configuration change, the orientation is not
        // reset.
        if (activity?.isChangingConfigurations == true) return
        activity?.requestedOrientation = previousOrientation
    }
}
