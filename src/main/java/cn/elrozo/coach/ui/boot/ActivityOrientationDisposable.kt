/*
 * Acts as a Compose disposable-effect result that clears the activity's requested orientation when
 * the effect leaves composition.
 */
package cn.elrozo.coach.ui.boot

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult

// 离开时恢复为未指定方向；因配置变更而重建时保持当前方向不变。

internal class ActivityOrientationDisposable(
    activity: Activity?
) : DisposableEffectResult {
    private val activity = activity

    override fun dispose() {
        // With a null activity, both lines do nothing, because the comparison with true fails and
        // the assignment is skipped.
        if (activity?.isChangingConfigurations == true) return
        activity?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
