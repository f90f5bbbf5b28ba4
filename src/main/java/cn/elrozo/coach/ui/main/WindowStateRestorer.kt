/*
 * Puts an activity window back to values captured earlier: cutout mode, bar colors and icon
 * appearance, legacy UI visibility flags, keep-screen-on and orientation.
 */
package cn.elrozo.coach.ui.main

import android.app.Activity
import android.view.WindowManager

import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

private class WindowStateRestorer(
    private val activity: Activity?,
    private val originallyKeptScreenOn: Boolean,
    private val originalOrientation: Int,
    private val originalStatusBarColor: Int,
    private val originalNavigationBarColor: Int,
    private val originalSystemUiVisibility: Int,
    private val originalCutoutMode: Int,
    private val originalLightStatusBars: Boolean,
    private val originalLightNavigationBars: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        // Window appearance is restored on every dispose, even across a configuration change, and
        // the system bars are shown again; decor fitting is forced to true rather than restored.
        activity?.window?.let { window ->
            window.attributes = window.attributes.also { params ->
                params.layoutInDisplayCutoutMode = originalCutoutMode
            }
            WindowCompat.setDecorFitsSystemWindows(window, true)
            window.statusBarColor = originalStatusBarColor
            window.navigationBarColor = originalNavigationBarColor
            WindowCompat.getInsetsController(window, window.decorView).apply {
                isAppearanceLightStatusBars = originalLightStatusBars
                isAppearanceLightNavigationBars = originalLightNavigationBars
                show(WindowInsetsCompat.Type.systemBars())
            }
            // Set after the insets controller, so the saved legacy flags are written last.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = originalSystemUiVisibility
        }
        // Screen-on and orientation survive a configuration change; the keep-screen-on flag is
        // cleared only if it was off originally.
        val changingConfigurations = activity?.isChangingConfigurations == true
        if (changingConfigurations) return
        if (!originallyKeptScreenOn) activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        activity?.requestedOrientation = originalOrientation
    }
}
