/*
 * Effect disposal that cancels the view model's collection load for the id. It skips the cancel
 * when the id is null or when the activity is being recreated for a configuration change.
 */
package cn.elrozo.coach.ui.main

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

internal class RoadPlanCollectionLoadDisposable(
    private val activity: Activity?,
    private val id: Long?,
    private val viewModel: RoadPlanViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        if (activity?.isChangingConfigurations != true && id != null) {
            viewModel.cancelCollectionLoad(id)
        }
    }
}
