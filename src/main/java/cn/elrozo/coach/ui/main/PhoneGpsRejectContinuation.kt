/*
 * Wraps the view model's rejectContinuation as a no-argument UI callback.
 */
package cn.elrozo.coach.ui.main

internal class PhoneGpsRejectContinuation(
    private val viewModel: PhoneGpsCollectionViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.rejectContinuation()
    }
}
