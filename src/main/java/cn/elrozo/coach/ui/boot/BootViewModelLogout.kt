/*
 * Wraps BootViewModel.logout as a plain () -> Unit callback.
 */
package cn.elrozo.coach.ui.boot

internal class BootViewModelLogout(
    viewModel: BootViewModel
) : () -> Unit {
    private val viewModel = viewModel

    override fun invoke() {
        viewModel.logout()
    }
}
