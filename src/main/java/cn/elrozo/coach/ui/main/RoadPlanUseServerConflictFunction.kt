/*
 * Callback lambda that forwards each call to the view model's useServerConflict.
 */
package cn.elrozo.coach.ui.main

internal class RoadPlanUseServerConflictFunction(
    private val viewModel: RoadPlanViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.useServerConflict()
    }
}
