package cn.elrozo.coach.speech

import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import cn.elrozo.coach.road.PhoneGpsVoiceUtterance
import java.util.Locale
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Local speech on the platform TextToSpeech engine. The engine connects on the first probe or
 * enqueue, so building the module costs nothing. Voice and speed come from the `coach_voice`
 * preferences the voice settings screen saves.
 */
class AndroidLocalSpeechModule(context: Context) : LocalSpeechModule {
    private val context = context.applicationContext
    private val preferences = this.context.getSharedPreferences("coach_voice", Context.MODE_PRIVATE)
    private val lock = Any()
    private val mutableEvents = MutableSharedFlow<LocalSpeechEvent>(extraBufferCapacity = 64)
    override val events: Flow<LocalSpeechEvent> = mutableEvents.asSharedFlow()

    private var engine: TextToSpeech? = null
    private var initialized = CompletableDeferred<Int>()
    private var capability: LocalSpeechCapability? = null

    /**
     * Enqueued utterances that have not completed or failed, in order. PAUSE stops the engine
     * (TextToSpeech has no pause) and RESUME speaks these again; only STOP clears them.
     */
    private val pending = mutableListOf<PhoneGpsVoiceUtterance>()
    private var paused = false

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String) {
            if (isPending(utteranceId)) mutableEvents.tryEmit(LocalSpeechEvent.Started(utteranceId))
        }

        override fun onDone(utteranceId: String) {
            if (finish(utteranceId)) mutableEvents.tryEmit(LocalSpeechEvent.Completed(utteranceId))
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String) {
            onError(utteranceId, TextToSpeech.ERROR)
        }

        override fun onError(utteranceId: String, errorCode: Int) {
            if (finish(utteranceId)) {
                mutableEvents.tryEmit(LocalSpeechEvent.Error(utteranceId, "本地语音合成失败($errorCode)"))
            }
        }

        // Utterances interrupted by PAUSE or STOP report nothing: PAUSE speaks them again later
        // and STOP has discarded them.
        override fun onStop(utteranceId: String, interrupted: Boolean) = Unit
    }

    override suspend fun probe(force: Boolean): LocalSpeechCapability {
        if (!force) capability?.let { return it }
        val (textToSpeech, ready) = synchronized(lock) { connect() to initialized }
        val result = if (ready.await() != TextToSpeech.SUCCESS) {
            LocalSpeechCapability(status = LocalSpeechProbeStatus.ENGINE_MISSING, message = "本机没有可用的语音引擎")
        } else {
            describe(textToSpeech)
        }
        capability = result
        return result
    }

    private fun describe(textToSpeech: TextToSpeech): LocalSpeechCapability {
        val enginePackage = textToSpeech.defaultEngine.orEmpty()
        val engineVersion = runCatching {
            context.packageManager.getPackageInfo(enginePackage, 0).versionName
        }.getOrNull().orEmpty()
        val locale = Locale.SIMPLIFIED_CHINESE
        if (textToSpeech.isLanguageAvailable(locale) < TextToSpeech.LANG_AVAILABLE) {
            return LocalSpeechCapability(
                status = LocalSpeechProbeStatus.CHINESE_UNAVAILABLE,
                enginePackage = enginePackage,
                engineVersion = engineVersion,
                message = "语音引擎不支持中文，请安装中文语音数据",
            )
        }
        textToSpeech.language = locale
        // Offline means a Chinese voice that needs no network and whose data is installed.
        val voices = textToSpeech.voices.orEmpty().filter { voice ->
            voice.locale.language == locale.language &&
                !voice.isNetworkConnectionRequired &&
                TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED !in voice.features.orEmpty()
        }.sortedBy { it.name }
        val voice = voices.firstOrNull { it.name == preferences.getString("voice_name", "") } ?: voices.firstOrNull()
            ?: return LocalSpeechCapability(
                status = LocalSpeechProbeStatus.OFFLINE_VOICE_UNAVAILABLE,
                enginePackage = enginePackage,
                engineVersion = engineVersion,
                localeTag = locale.toLanguageTag(),
                message = "本机没有已安装的中文离线语音",
            )
        // The settings screen stores speed 0..100 with 50 as normal speed.
        textToSpeech.setSpeechRate(preferences.getInt("speed", 50).coerceAtLeast(1) / 50f)
        val status = if (textToSpeech.setVoice(voice) == TextToSpeech.SUCCESS) {
            LocalSpeechProbeStatus.READY
        } else {
            LocalSpeechProbeStatus.SYNTHESIS_ERROR
        }
        return LocalSpeechCapability(
            status = status,
            enginePackage = enginePackage,
            engineVersion = engineVersion,
            voiceName = voice.name,
            availableVoiceNames = voices.map { it.name },
            localeTag = voice.locale.toLanguageTag(),
            message = if (status == LocalSpeechProbeStatus.READY) "中文离线语音已就绪" else "中文离线语音设置失败",
        )
    }

    override fun enqueue(utterance: PhoneGpsVoiceUtterance) {
        val spoken = synchronized(lock) {
            pending += utterance
            paused || speak(connect(), utterance)
        }
        if (!spoken && finish(utterance.utteranceId)) {
            mutableEvents.tryEmit(LocalSpeechEvent.Error(utterance.utteranceId, "本地语音引擎未就绪"))
        }
    }

    override fun control(command: LocalSpeechCommand) {
        synchronized(lock) {
            when (command) {
                LocalSpeechCommand.STOP -> {
                    pending.clear()
                    paused = false
                    engine?.stop()
                }
                LocalSpeechCommand.PAUSE -> {
                    paused = true
                    engine?.stop()
                }
                LocalSpeechCommand.RESUME -> {
                    if (!paused) return
                    paused = false
                    val textToSpeech = connect()
                    pending.toList().forEach { speak(textToSpeech, it) }
                }
            }
        }
    }

    override fun shutdown() {
        synchronized(lock) {
            pending.clear()
            paused = false
            engine?.stop()
            engine?.shutdown()
            engine = null
            initialized = CompletableDeferred()
            capability = null
        }
    }

    override fun installDataIntent(): Intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)

    /** Creates the engine once; its init result completes [initialized]. Call under [lock]. */
    private fun connect(): TextToSpeech = engine ?: run {
        val ready = initialized
        TextToSpeech(context) { status -> ready.complete(status) }.also {
            it.setOnUtteranceProgressListener(progressListener)
            engine = it
        }
    }

    private fun speak(textToSpeech: TextToSpeech, utterance: PhoneGpsVoiceUtterance): Boolean =
        textToSpeech.speak(utterance.text, TextToSpeech.QUEUE_ADD, null, utterance.utteranceId) == TextToSpeech.SUCCESS

    private fun isPending(utteranceId: String): Boolean =
        synchronized(lock) { !paused && pending.any { it.utteranceId == utteranceId } }

    /** Drops a finished utterance; false when it was stopped, paused or is unknown. */
    private fun finish(utteranceId: String): Boolean = synchronized(lock) {
        !paused && pending.removeAll { it.utteranceId == utteranceId }
    }
}
