/*
 * Effect disposal that, unless the activity is only changing configuration, pauses the view model
 * with the current selection snapshot and unbinds it as selection sink.
 */
package cn.elrozo.coach.ui.main

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

import cn.elrozo.coach.location.RoadHardwareController

internal class RoadPlanPauseDisposable(
    private val activity: Activity?,
    private val controller: RoadHardwareController,
    private val viewModel: RoadPlanViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        if (activity?.isChangingConfigurations != true) {
            viewModel.pause(
                controller.currentSelectionSnapshot(),
                "离开采集页，已暂停并保存到本地",
            )
            controller.unbindCollectionSelectionSink(viewModel)
        }
        // Sampling is turned off on every dispose, rotation included.
        controller.setCollectionSamplingEnabled(false)
    }
}
