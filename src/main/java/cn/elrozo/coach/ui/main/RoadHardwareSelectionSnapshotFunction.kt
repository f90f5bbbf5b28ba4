/*
 * No-argument lambda that asks the hardware controller for its current selection snapshot on every
 * call; the result may be null.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.location.LocationSelectionSnapshot
import cn.elrozo.coach.location.RoadHardwareController

private class RoadHardwareSelectionSnapshotFunction(
    private val controller: RoadHardwareController,
) : () -> LocationSelectionSnapshot? {
    override fun invoke(): LocationSelectionSnapshot? = controller.currentSelectionSnapshot()
}
