/*
 * Callback lambda that forwards each call to the view model's deferActiveProject.
 */
package cn.elrozo.coach.ui.main

private class RoadPlanDeferActiveProjectFunction(
    private val viewModel: RoadPlanViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.deferActiveProject()
    }
}
