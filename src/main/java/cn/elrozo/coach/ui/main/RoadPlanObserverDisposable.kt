/*
 * Effect disposal that removes the given observer from the owner's lifecycle, so it gets no more
 * events once the effect leaves composition.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class RoadPlanObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
