/*
 * Plays a settings preview through the offline speech module. It first probes the module's
 * capability and publishes the result to the shared state, then queues a fixed manual-project
 * utterance.
 */
package cn.elrozo.coach.ui.main

import androidx.compose.runtime.MutableState

import cn.elrozo.coach.road.PhoneGpsVoiceSourceType
import cn.elrozo.coach.road.PhoneGpsVoiceUtterance
import cn.elrozo.coach.speech.AndroidLocalSpeechModule
import cn.elrozo.coach.speech.LocalSpeechCapability

import java.util.UUID

private suspend fun voicePreview(
    module: AndroidLocalSpeechModule,
    state: MutableState<LocalSpeechCapability?>
) {
    // Probing before enqueue means observers see the capability before the utterance is queued.
    state.value = module.probe(true)
    // Each call passes a fresh random UUID string, so repeated previews get distinct values.
    module.enqueue(
        PhoneGpsVoiceUtterance(
            "settings-preview",
            UUID.randomUUID().toString(),
            PhoneGpsVoiceSourceType.MANUAL_PROJECT,
            null,
            "系统离线语音试听"
        )
    )
}
