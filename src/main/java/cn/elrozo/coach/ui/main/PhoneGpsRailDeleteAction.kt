/*
 * Binds one route step to the delete callback, giving a no-argument action that passes that step.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsRouteStep

internal class PhoneGpsRailDeleteAction(
    private val onDeleteClick: (PhoneGpsRouteStep) -> Unit,
    private val step: PhoneGpsRouteStep,
) : () -> Unit {
    override fun invoke() {
        onDeleteClick(step)
    }
}
