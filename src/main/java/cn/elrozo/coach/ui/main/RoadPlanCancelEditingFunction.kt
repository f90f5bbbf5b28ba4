package cn.elrozo.coach.ui.main

internal class RoadPlanCancelEditingFunction(
    private val viewModel: RoadPlanViewModel,
) : () -> Unit {
    /**
     * Delegates straight to the view model.
     */
    override fun invoke() {
        viewModel.cancelEditing()
    }
}
