/*
 * Suspend callback that stores the received payload, paired with the copy text fixed at
 * construction, in the shared pending-share state.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.MutableState

internal class HomePosterPendingShareSetter(
    private val selectedCopyText: String,
    private val pendingShare: MutableState<Pair<HomePosterActionPayload, String>?>,
) : suspend (HomePosterActionPayload) -> Unit {

    override suspend fun invoke(payload: HomePosterActionPayload) {
        pendingShare.value = payload to selectedCopyText
    }
}
