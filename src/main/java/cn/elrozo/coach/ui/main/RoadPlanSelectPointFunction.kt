/*
 * Lambda taking a point index that forwards it to the view model's selectPoint.
 */
package cn.elrozo.coach.ui.main

private class RoadPlanSelectPointFunction(
    private val viewModel: RoadPlanViewModel,
) : (Int) -> Unit {
    override fun invoke(pointIndex: Int) {
        viewModel.selectPoint(pointIndex)
    }
}
