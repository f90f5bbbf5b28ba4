/*
 * When the disposable effect leaves composition, this releases the MediaPlayer held in the shared
 * state. It does nothing if the state is null.
 */
package cn.elrozo.coach.ui.main

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class PlayerDisposable(
    private val playerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
    }
}
