/*
 * Releases the phone GPS hardware when a Compose DisposableEffect leaves composition: it unbinds
 * this owner's sink, then stops location updates.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.DisposableEffectResult

import cn.elrozo.coach.location.RoadHardwareController

class PhoneGpsHardwareDisposable(
    private val hardwareController: RoadHardwareController,
    private val owner: Any,
) : DisposableEffectResult {
    override fun dispose() {
        hardwareController.unbindPhoneGpsSink(owner)
        hardwareController.stopLocation()
    }
}
