/*
 * Forwards each phone GPS adapter snapshot to the view model's onGpsSnapshot as a function value.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot

internal class PhoneGpsSnapshotHandler(
    private val viewModel: PhoneGpsCollectionViewModel,
) : (PhoneGpsAdapterSnapshot) -> Unit {
    override fun invoke(snapshot: PhoneGpsAdapterSnapshot) {
        viewModel.onGpsSnapshot(snapshot)
    }
}
