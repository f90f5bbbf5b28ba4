/*
 * Shuts down the local speech module when its disposable effect leaves composition, so the
 * module's lifetime matches the UI.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.DisposableEffectResult

import cn.elrozo.coach.speech.AndroidLocalSpeechModule

private class SpeechShutdownDisposable(
    private val module: AndroidLocalSpeechModule
) : DisposableEffectResult {
    override fun dispose() {
        module.shutdown()
    }
}
