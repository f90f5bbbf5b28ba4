package cn.elrozo.coach.ui.main

private class RoadPlanSelectPointFunction(
    private val viewModel: RoadPlanViewModel,
) : (Int) -> Unit {
    /**
     * Forwards the chosen point index unchanged to the view model.
     */
    override fun invoke(p1: Int) {
        viewModel.selectPoint(p1)
    }
}
