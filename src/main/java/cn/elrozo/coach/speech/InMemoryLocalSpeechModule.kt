/*
 * Implements the speech module with no engine behind it. probe returns the capability given at
 * construction, enqueue appends to queued and emits Started at once, and STOP empties queued while
 * PAUSE and RESUME do nothing. Completed and Error are emitted only when a caller invokes complete
 * or error, so the caller decides how each utterance ends.
 */
package cn.elrozo.coach.speech

import android.content.Intent
import cn.elrozo.coach.road.PhoneGpsVoiceUtterance
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class InMemoryLocalSpeechModule(
    private var capability: LocalSpeechCapability = LocalSpeechCapability(
        status = LocalSpeechProbeStatus.READY,
        enginePackage = "memory",
        voiceName = "memory",
        localeTag = "zh-CN",
        message = "中文离线语音已就绪"
    )
) : LocalSpeechModule {
    /**
     * The 64-slot buffer lets tryEmit succeed without suspending for slow collectors; with no
     * collector, an event is not replayed and is lost.
     */
    private val mutableEvents = MutableSharedFlow<LocalSpeechEvent>(extraBufferCapacity = 64)
    override val events: Flow<LocalSpeechEvent> = mutableEvents.asSharedFlow()
    val queued = mutableListOf<PhoneGpsVoiceUtterance>()

    override suspend fun probe(force: Boolean): LocalSpeechCapability = capability

    override fun enqueue(utterance: PhoneGpsVoiceUtterance) {
        queued += utterance
        mutableEvents.tryEmit(LocalSpeechEvent.Started(utterance.utteranceId))
    }

    override fun control(command: LocalSpeechCommand) {
        if (command == LocalSpeechCommand.STOP) queued.clear()
    }

    override fun shutdown() = Unit
    override fun installDataIntent(): Intent = Intent("android.speech.tts.engine.INSTALL_TTS_DATA")

    fun complete(utteranceId: String) {
        mutableEvents.tryEmit(LocalSpeechEvent.Completed(utteranceId))
    }

    fun error(utteranceId: String, reason: String) {
        mutableEvents.tryEmit(LocalSpeechEvent.Error(utteranceId, reason))
    }
}
