/*
 * Stops the road hardware session when the effect leaves composition, except during a
 * configuration change such as rotation, when the activity is being recreated.
 */
package cn.elrozo.coach.ui.main

import android.app.Activity

import androidx.compose.runtime.DisposableEffectResult

import cn.elrozo.coach.location.RoadHardwareController

private class RoadHardwareDisposer(
    private val activity: Activity?,
    private val controller: RoadHardwareController,
) : DisposableEffectResult {
    override fun dispose() {
        val changingConfigurations = activity?.isChangingConfigurations == true
        if (changingConfigurations) return
        controller.stopSession()
    }
}
