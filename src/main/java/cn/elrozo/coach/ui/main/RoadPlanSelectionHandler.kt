/*
 * Selection sink lambda that hands each location selection snapshot to the view model's
 * onSelection.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.location.LocationSelectionSnapshot

internal class RoadPlanSelectionHandler(
    private val viewModel: RoadPlanViewModel,
) : (LocationSelectionSnapshot) -> Unit {
    override fun invoke(selection: LocationSelectionSnapshot) {
        viewModel.onSelection(selection)
    }
}
