/*
 * Callback lambda that forwards each call to the view model's cancelEditing.
 */
package cn.elrozo.coach.ui.main

private class RoadPlanCancelEditingFunction(
    private val viewModel: RoadPlanViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.cancelEditing()
    }
}
