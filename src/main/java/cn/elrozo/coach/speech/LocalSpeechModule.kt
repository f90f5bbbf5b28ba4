/*
 * Contract for on-device speech: probe reports capability, enqueue queues an utterance, control
 * and shutdown manage playback, and events reports progress.
 */
package cn.elrozo.coach.speech

import android.content.Intent
import cn.elrozo.coach.road.PhoneGpsVoiceUtterance
import kotlinx.coroutines.flow.Flow

interface LocalSpeechModule {
    val events: Flow<LocalSpeechEvent>
    suspend fun probe(force: Boolean = false): LocalSpeechCapability
    fun enqueue(utterance: PhoneGpsVoiceUtterance)
    fun control(command: LocalSpeechCommand)
    fun shutdown()
    fun installDataIntent(): Intent
}
