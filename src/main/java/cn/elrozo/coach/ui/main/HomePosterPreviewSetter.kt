/*
 * Suspend callback that writes the received payload into the preview state, replacing any payload
 * held there before.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.MutableState

internal class HomePosterPreviewSetter(
    private val previewPayload: MutableState<HomePosterActionPayload?>,
) : suspend (HomePosterActionPayload) -> Unit {

    override suspend fun invoke(payload: HomePosterActionPayload) {
        previewPayload.value = payload
    }
}
