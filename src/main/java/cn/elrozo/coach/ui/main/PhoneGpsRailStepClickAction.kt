/*
 * Binds one step id to the click callback as a no-argument action.
 */
package cn.elrozo.coach.ui.main

internal class PhoneGpsRailStepClickAction(
    private val onStepClick: (String) -> Unit,
    private val stepId: String,
) : () -> Unit {
    override fun invoke() {
        onStepClick(stepId)
    }
}
