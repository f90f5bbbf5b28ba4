/*
 * Passes a reorder request to the view model: move movingStepId before beforeStepId, with a null
 * target passed through unchanged.
 */
package cn.elrozo.coach.ui.main

internal class PhoneGpsRouteStepMover(
    private val viewModel: PhoneGpsCollectionViewModel,
) : (String, String?) -> Unit {
    override fun invoke(movingStepId: String, beforeStepId: String?) {
        viewModel.moveRouteStepBefore(
            movingStepId,
            beforeStepId,
        )
    }
}
