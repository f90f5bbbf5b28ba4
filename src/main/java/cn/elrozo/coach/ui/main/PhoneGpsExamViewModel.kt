/*
 * Drives the phone GPS road exam screen. Public actions and speech events become
 * PhoneGpsExamCommand values on one unlimited channel, and a single coroutine handles them one at
 * a time in send order. Handlers load cities, fields and routes from the catalog and pin a route.
 * GPS, button and speech inputs go into the route engine through applyEngine, which turns engine
 * events into speech requests and log entries and copies the engine state into the UI state.
 * Elapsed time is a paused total plus a monotonic start mark, and distance sums the gaps between
 * consecutive fixes while running. Data-source failures are caught and shown as the message.
 */
package cn.elrozo.coach.ui.main

import android.content.Intent
import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cn.elrozo.coach.data.field.RoadAddressSelection
import cn.elrozo.coach.data.road.PhoneGpsExamCatalogDataSource
import cn.elrozo.coach.data.road.PhoneGpsExamCity
import cn.elrozo.coach.data.road.PhoneGpsExamDirectory
import cn.elrozo.coach.data.road.PhoneGpsExamField
import cn.elrozo.coach.data.road.PhoneGpsExamLogEntry
import cn.elrozo.coach.data.road.PhoneGpsExamSelectionStore
import cn.elrozo.coach.data.road.PhoneGpsExamSessionLogger
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary
import cn.elrozo.coach.data.road.PhoneGpsUsageOutbox
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.road.TrackOrderAccessChecker
import cn.elrozo.coach.data.road.TrackOrderAccessResult
import cn.elrozo.coach.data.student.BoundStudent
import cn.elrozo.coach.data.student.BoundStudentDataSource
import cn.elrozo.coach.location.OfflineAdministrativeResolver
import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot
import cn.elrozo.coach.location.PhoneGpsAvailabilityState
import cn.elrozo.coach.location.PhoneGpsMeasurement
import cn.elrozo.coach.location.phoneGpsDistanceMeters
import cn.elrozo.coach.road.PhoneGpsExamDisplay
import cn.elrozo.coach.road.PhoneGpsExamDisplayMapper
import cn.elrozo.coach.road.PhoneGpsVoiceRouteEngine
import cn.elrozo.coach.road.PhoneGpsVoiceRouteEvent
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput
import cn.elrozo.coach.road.PhoneGpsVoiceRouteState
import cn.elrozo.coach.road.PhoneGpsVoiceSessionStatus
import cn.elrozo.coach.road.PhoneGpsVoiceSourceType
import cn.elrozo.coach.road.PhoneGpsVoiceUtterance
import cn.elrozo.coach.speech.LocalSpeechCapability
import cn.elrozo.coach.speech.LocalSpeechCommand
import cn.elrozo.coach.speech.LocalSpeechEvent
import cn.elrozo.coach.speech.LocalSpeechModule
import cn.elrozo.coach.speech.LocalSpeechProbeStatus
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * catalog, boundStudents, roadConfigRepository and trackOrderAccessChecker may be null; their uses
 * fall back to empty lists, a configuration error message or a CheckFailed result. nowMs stamps
 * usage and log entries, while elapsedNanos must be monotonic because the exam clock subtracts its
 * readings.
 */
class PhoneGpsExamViewModel(
    private val catalog: PhoneGpsExamCatalogDataSource?,
    private val boundStudents: BoundStudentDataSource?,
    private val administrativeResolver: OfflineAdministrativeResolver,
    private val speechModule: LocalSpeechModule,
    private val usageOutbox: PhoneGpsUsageOutbox,
    private val selectionStore: PhoneGpsExamSelectionStore,
    private val sessionLogger: PhoneGpsExamSessionLogger,
    private val roadConfigRepository: RoadConfigRepository?,
    private val trackOrderAccessChecker: TrackOrderAccessChecker? = null,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
    private val elapsedNanos: () -> Long = { SystemClock.elapsedRealtimeNanos() },
) : ViewModel() {
    // Unlimited capacity, so trySend from the UI fails only after onCleared closes the channel;
    // commands sent after that are dropped.
    internal val commands = Channel<PhoneGpsExamCommand>(Channel.UNLIMITED)
    // Only command handlers drive the engine; its returned state reaches the UI through
    // applyEngine or selectRouteInternal.
    private val routeEngine = PhoneGpsVoiceRouteEngine()
    private val mutableState = MutableStateFlow(PhoneGpsExamUiState())

    val state: StateFlow<PhoneGpsExamUiState> = mutableState.asStateFlow()

    // Ticker that refreshes elapsedMs; replaced on start and resume, cancelled on pause, abort,
    // finish and destroy.
    private var timer: Job? = null
    // Monotonic nanos at which the current running stretch began, or null while paused, aborted or
    // finished.
    private var elapsedStartedAtNanos: Long? = null
    // Milliseconds from earlier running stretches; currentElapsedMs adds the live stretch on top
    // of this.
    private var elapsedBeforePauseMs: Long = 0L
    // Updated by every fix, running or not, so the first distance step after a start or resume
    // measures from the latest position.
    private var lastDistanceMeasurement: PhoneGpsMeasurement? = null
    // Incremented once per log entry, even when recording fails, so sequences ascend strictly
    // within this view model.
    private var logSequence: Long = 0L

    init {
        // Speech events go through the command queue, so they never interleave with another command.
        viewModelScope.launch { speechModule.events.collect(PhoneGpsExamSpeechCollector(this@PhoneGpsExamViewModel)) }
        // The only consumer: commands run strictly in order, and a handler that suspends holds
        // back every later command until it returns.
        viewModelScope.launch { for (command in commands) handle(command) }
        // Queued at construction, so students, cities, the directory and speech capability load
        // without any UI call.
        commands.trySend(PhoneGpsExamCommand.Bootstrap)
    }

    // selectStudent and the action methods below that call trySend only enqueue a command and
    // return at once; their effect shows up later in state.
    fun selectStudent(student: BoundStudent) {
        commands.trySend(PhoneGpsExamCommand.SelectStudent(student))
    }

    fun useKnownAddress(selection: RoadAddressSelection) {
        commands.trySend(PhoneGpsExamCommand.UseKnownAddress(selection))
    }

    fun locateCurrentCity() {
        commands.trySend(PhoneGpsExamCommand.LocateCurrentCity)
    }

    fun selectCity(city: PhoneGpsExamCity) {
        commands.trySend(PhoneGpsExamCommand.SelectCity(city))
    }

    fun selectField(field: PhoneGpsExamField) {
        commands.trySend(PhoneGpsExamCommand.SelectField(field))
    }

    fun selectRoute(route: PhoneGpsRouteSummary) {
        commands.trySend(PhoneGpsExamCommand.SelectRoute(route))
    }

    fun onGps(snapshot: PhoneGpsAdapterSnapshot) {
        commands.trySend(PhoneGpsExamCommand.Gps(snapshot))
    }

    fun runButton() {
        commands.trySend(PhoneGpsExamCommand.RunButton)
    }

    fun abort() {
        commands.trySend(PhoneGpsExamCommand.Abort)
    }

    fun manualProject(logicalId: String) {
        commands.trySend(PhoneGpsExamCommand.ManualProject(logicalId))
    }

    fun manualFinish() {
        commands.trySend(PhoneGpsExamCommand.ManualFinish)
    }

    fun setTrackEnabled(enabled: Boolean) {
        commands.trySend(PhoneGpsExamCommand.ToggleTrack(enabled))
    }

    fun resetTrackEnabled() {
        commands.trySend(PhoneGpsExamCommand.ToggleTrack(false))
    }

    // Runs in the caller's coroutine, not through the command queue; with no checker it returns
    // CheckFailed instead of throwing.
    suspend fun checkTrackAccess(): TrackOrderAccessResult =
        trackOrderAccessChecker?.check() ?: TrackOrderAccessResult.CheckFailed("订单服务未配置")

    fun setLightingEnabled(enabled: Boolean) {
        commands.trySend(PhoneGpsExamCommand.ToggleLighting(enabled))
    }

    fun retrySpeechProbe() {
        commands.trySend(PhoneGpsExamCommand.RetrySpeechProbe)
    }

    // Bypasses the queue and delegates straight to the speech module.
    fun installSpeechDataIntent(): Intent = speechModule.installDataIntent()

    // Clears the message directly rather than through the queue, so a command still pending may
    // set a new message afterwards.
    fun clearMessage() {
        mutableState.update { it.copy(message = "") }
    }

    private suspend fun handle(command: PhoneGpsExamCommand) {
        when (command) {
            PhoneGpsExamCommand.Bootstrap -> bootstrap()
            is PhoneGpsExamCommand.SelectStudent -> mutableState.update { it.copy(selectedStudent = command.student, message = "") }
            is PhoneGpsExamCommand.UseKnownAddress -> useKnownAddressInternal(command.selection)
            PhoneGpsExamCommand.LocateCurrentCity -> locateCurrentCityInternal()
            is PhoneGpsExamCommand.SelectCity -> selectCityInternal(command.city)
            is PhoneGpsExamCommand.SelectField -> selectFieldInternal(command.field)
            is PhoneGpsExamCommand.SelectRoute -> selectRouteInternal(command.route)
            is PhoneGpsExamCommand.Gps -> acceptGps(command.snapshot)
            PhoneGpsExamCommand.RunButton -> runButtonInternal()
            PhoneGpsExamCommand.Abort -> abortInternal()
            is PhoneGpsExamCommand.ManualProject -> applyEngine(PhoneGpsVoiceRouteInput.ManualProject(command.logicalId))
            PhoneGpsExamCommand.ManualFinish -> applyEngine(PhoneGpsVoiceRouteInput.ManualFinish)
            is PhoneGpsExamCommand.ToggleTrack -> mutableState.update { it.copy(trackEnabled = command.enabled) }
            is PhoneGpsExamCommand.ToggleLighting -> toggleLightingInternal(command.enabled)
            is PhoneGpsExamCommand.Speech -> acceptSpeech(command.event)
            // force = true asks the speech module for a fresh probe, while bootstrap passes false.
            PhoneGpsExamCommand.RetrySpeechProbe -> probeSpeech(force = true)
            PhoneGpsExamCommand.Destroy -> destroyInternal()
        }
    }

    // Runs the loads one after another: speech capability, bound students, province cities, then
    // the default directory. Each step catches its own failure, so later steps still run, and a
    // later error message replaces an earlier one.
    private suspend fun bootstrap() {
        mutableState.update { it.copy(loading = true, message = "") }
        probeSpeech(force = false)

        // A null data source counts as an empty list, not as an error.
        runCatching { boundStudents?.load() ?: emptyList() }
            .onSuccess { students -> mutableState.update { it.copy(students = students) } }
            .onFailure { error -> mutableState.update { it.copy(message = error.message ?: "绑定学员加载失败") } }

        runCatching { catalog?.provinceCities().orEmpty() }
            .onSuccess { cities -> mutableState.update { it.copy(cities = cities) } }
            .onFailure { error -> mutableState.update { it.copy(message = error.message ?: "省内城市加载失败") } }

        // A null directory leaves the current selection alone; a present one selects a field and
        // loads its routes through applyDirectory.
        runCatching { catalog?.directory() }
            .onSuccess { directory -> if (directory != null) applyDirectory(directory) }
            .onFailure { error -> mutableState.update { it.copy(message = error.message ?: "手机 GPS 路考目录加载失败") } }

        // A failing outbox count shows as zero pending.
        val pending = runCatching { usageOutbox.pendingCount() }.getOrDefault(0)
        mutableState.update { it.copy(loading = false, usagePendingCount = pending) }
        // The upload runs in its own coroutine, so bootstrap returns without waiting for it.
        flushUsage()
    }

    private suspend fun probeSpeech(force: Boolean) {
        // Any thrown error becomes a SYNTHESIS_ERROR capability carrying the error text, so state
        // always holds some capability.
        val result = runCatching { speechModule.probe(force) }
        val capability = result.getOrElse { error ->
            LocalSpeechCapability(
                status = LocalSpeechProbeStatus.SYNTHESIS_ERROR,
                message = error.message ?: "本机中文离线语音检测失败",
            )
        }
        mutableState.update { it.copy(speech = capability) }
    }

    private suspend fun locateCurrentCityInternal() {
        // Reads the last stored snapshot, which acceptGps keeps current; a snapshot without a
        // measurement stops here.
        val measurement = mutableState.value.gps.measurement
        if (measurement == null) {
            mutableState.update { it.copy(message = "当前没有新鲜可用的手机 GPS") }
            return
        }
        mutableState.update { it.copy(locatingCity = true, message = "") }
        // A resolver exception is treated the same as an unmatched result.
        val resolution = runCatching { administrativeResolver.resolve(measurement) }.getOrNull()
        // An unmatched result is still stored so it can be shown, while the directory and field
        // stay as they were.
        if (resolution == null || !resolution.matched) {
            mutableState.update {
                it.copy(
                    locatingCity = false,
                    resolvedAdministrative = resolution,
                    message = "当前位置未命中本地行政区，已保留当前城市",
                )
            }
            return
        }

        runCatching {
            // With no catalog this yields null, which counts as success but only clears
            // locatingCity and the message.
            catalog?.directory(resolution.cityCode, resolution.cityName)
        }.onSuccess { directory ->
            if (directory != null) applyDirectory(directory)
            mutableState.update {
                it.copy(
                    locatingCity = false,
                    resolvedAdministrative = resolution,
                    message = "",
                )
            }
        }.onFailure { error ->
            mutableState.update {
                // On failure the message is the error's own text, which may be blank.
                it.copy(
                    locatingCity = false,
                    resolvedAdministrative = resolution,
                    message = error.message.orEmpty(),
                )
            }
        }
    }

    // Applies an address chosen elsewhere: normalises its city, refreshes the city list for its
    // province, and, when the selection carries a numeric field id, selects that field even if the
    // catalog does not list it. Example: city id "1234" is padded to "001234" and passes the
    // six-digit check, but a seven-character id fails it because padStart never truncates.
    private suspend fun useKnownAddressInternal(selection: RoadAddressSelection) {
        // The city adcode must be six digits and the city must have a name to be usable.
        val cityId = selection.city?.let { item ->
            PhoneGpsExamCity(item.id.trim().padStart(6, '0'), item.title.ifBlank { item.tag })
        }?.takeIf { Regex("^[0-9]{6}$").matches(it.cityAdcode) && it.cityName.isNotBlank() }
        // A blank province id is passed as null, a failure gives an empty list, and the normalised
        // city is prepended when its adcode is absent.
        val cities = runCatching {
            catalog?.provinceCities(selection.provinceId.takeIf(String::isNotBlank)).orEmpty()
        }
            .getOrDefault(emptyList())
            .including(cityId)
        mutableState.update { it.copy(cities = cities) }
        // Without a valid city nothing more happens, not even an error message.
        val city = cityId ?: return
        // On the exact-field path a directory failure is not reported; the field is still selected
        // from the selection alone.
        val directoryResult = runCatching { catalog?.directory(city.cityAdcode, city.cityName) }
        val directory = directoryResult.getOrNull()
        // A non-numeric field id skips the exact-field path, and applyDirectory then picks the
        // saved or first field.
        val exactFieldId = selection.fieldId.toLongOrNull()
        if (exactFieldId != null) {
            val fieldItem = selection.field
            // The name falls back from title to tag to a generated label, so it is never blank.
            val selectedField = PhoneGpsExamField(
                exactFieldId,
                fieldItem?.title.orEmpty().ifBlank { fieldItem?.tag.orEmpty() }.ifBlank { "考场 $exactFieldId" },
                fieldItem?.tag?.takeIf { it.isNotBlank() },
            )
            // Merge the known field into the directory, filling its blank name and tag from the selection.
            val fields = directory?.fields.orEmpty()
                .map { field ->
                    if (field.id == exactFieldId) {
                        field.copy(
                            name = field.name.ifBlank { selectedField.name },
                            tag = field.tag?.takeIf { it.isNotBlank() } ?: selectedField.tag,
                        )
                    } else {
                        field
                    }
                }
                .let { list ->
                    if (list.any { it.id == exactFieldId }) list else list + selectedField
                }
            // Cannot throw: the list above always holds a field with this id.
            val selected = fields.first { it.id == exactFieldId }
            // Without a directory a new one is built; a non-numeric cityId becomes 0, which is
            // also the key the field is saved under.
            val selectedDirectory = directory?.copy(cityName = city.cityName, fieldCount = fields.size, fields = fields)
                ?: PhoneGpsExamDirectory(
                    cityId = selection.cityId.toLongOrNull() ?: 0L,
                    cityAdcode = city.cityAdcode,
                    cityName = city.cityName,
                    fieldCount = fields.size,
                    fields = fields,
                )
            // Saved before the state update, so a later applyDirectory for this city restores this
            // field.
            selectionStore.saveFieldId(selectedDirectory.cityId, selected.id)
            // Clears route, engine and display state just as applyDirectory does, then loads
            // routes for the chosen field.
            mutableState.update {
                it.copy(
                    loading = false,
                    cities = cities.including(selectedDirectory),
                    directory = selectedDirectory,
                    selectedField = selected,
                    routes = emptyList(),
                    selectedRouteSummary = null,
                    pinnedRoute = null,
                    engine = PhoneGpsVoiceRouteState(),
                    display = PhoneGpsExamDisplay(emptyList(), emptyList()),
                    message = "",
                )
            }
            loadRoutes(selected)
            return
        }
        if (directory != null) {
            applyDirectory(directory)
        } else {
            // Prefers the thrown error's text; a null directory from a missing catalog gets the
            // generic text.
            mutableState.update {
                it.copy(
                    message = directoryResult.exceptionOrNull()?.message ?: "当前城市考场加载失败",
                )
            }
        }
    }

    // Selects the field saved for this directory's city, else the first field, clears the pinned
    // route and engine display, and loads that field's routes. An empty field list leaves
    // selectedField null and loads nothing.
    private suspend fun applyDirectory(directory: PhoneGpsExamDirectory) {
        val restoredFieldId = selectionStore.loadFieldId(directory.cityId)
        // A saved id that is no longer in the list falls through to the first field.
        val field = directory.fields.firstOrNull { it.id == restoredFieldId } ?: directory.fields.firstOrNull()
        mutableState.update {
            it.copy(
                loading = false,
                cities = it.cities.including(directory),
                directory = directory,
                selectedField = field,
                routes = emptyList(),
                selectedRouteSummary = null,
                pinnedRoute = null,
                engine = PhoneGpsVoiceRouteState(),
                display = PhoneGpsExamDisplay(emptyList(), emptyList()),
            )
        }
        if (field != null) loadRoutes(field)
    }

    private suspend fun selectCityInternal(city: PhoneGpsExamCity) {
        // Only cities already in the list are accepted; any other is ignored without a message.
        if (mutableState.value.cities.none { it.cityAdcode == city.cityAdcode }) return
        // Speech stops and the engine aborts before loading; the abort's update is discarded, and
        // applyDirectory resets the UI engine state on success.
        speechModule.control(LocalSpeechCommand.STOP)
        routeEngine.accept(PhoneGpsVoiceRouteInput.Abort)
        mutableState.update { it.copy(loading = true, message = "") }
        val result = runCatching {
            // A missing catalog throws here and is reported like any load failure.
            requireNotNull(catalog) { "手机 GPS 路考目录未配置" }.directory(city.cityAdcode, city.cityName)
        }
        val directory = result.getOrNull()
        if (directory == null) {
            mutableState.update {
                it.copy(loading = false, message = result.exceptionOrNull()?.message ?: "当前城市考场加载失败")
            }
            return
        }
        applyDirectory(directory)
    }

    private suspend fun selectFieldInternal(field: PhoneGpsExamField) {
        // Ignored unless a directory is loaded and contains an equal field.
        val directory = mutableState.value.directory ?: return
        if (field !in directory.fields) return
        speechModule.control(LocalSpeechCommand.STOP)
        routeEngine.accept(PhoneGpsVoiceRouteInput.Abort)
        // Remembered per city id so applyDirectory can restore it later.
        selectionStore.saveFieldId(directory.cityId, field.id)
        mutableState.update {
            it.copy(
                selectedField = field,
                routes = emptyList(),
                selectedRouteSummary = null,
                pinnedRoute = null,
                engine = PhoneGpsVoiceRouteState(),
                display = PhoneGpsExamDisplay(emptyList(), emptyList()),
                message = "",
            )
        }
        loadRoutes(field)
    }

    private suspend fun loadRoutes(field: PhoneGpsExamField) {
        mutableState.update { it.copy(loading = true) }
        // With no catalog the result is null, giving an empty route list and no message.
        val result = runCatching { catalog?.routes(field.id) }
        // The message is set to the error text or cleared, even on success.
        mutableState.update {
            it.copy(
                routes = result.getOrNull().orEmpty(),
                loading = false,
                message = result.exceptionOrNull()?.message.orEmpty(),
            )
        }
    }

    private suspend fun selectRouteInternal(route: PhoneGpsRouteSummary) {
        // Only a route from the current list can be pinned.
        if (route !in mutableState.value.routes) return
        mutableState.update { it.copy(loading = true, message = "") }
        val result = runCatching {
            requireNotNull(catalog) { "手机 GPS 路考目录未配置" }.pinnedRoute(route.id)
        }
        val pinned = result.getOrNull()
        if (pinned == null) {
            mutableState.update {
                it.copy(loading = false, message = result.exceptionOrNull()?.message ?: "正式线路加载失败")
            }
            return
        }
        // Speech stops only after the pinned route has loaded, so a failed load leaves earlier
        // playback alone.
        speechModule.control(LocalSpeechCommand.STOP)
        // Unlike applyEngine, the events from LoadRoute are not acted on and no INPUT log entry is
        // written; only the new state is copied.
        val update = routeEngine.accept(PhoneGpsVoiceRouteInput.LoadRoute(pinned))
        mutableState.update {
            it.copy(
                loading = false,
                selectedRouteSummary = route,
                pinnedRoute = pinned,
                engine = update.state,
                display = PhoneGpsExamDisplayMapper.map(pinned.route, update.state),
                elapsedMs = 0L,
                distanceMeters = 0.0,
                message = "",
            )
        }
        // Clears the distance reference and clock so the next start begins from zero.
        lastDistanceMeasurement = null
        elapsedBeforePauseMs = 0L
        elapsedStartedAtNanos = null
    }

    private suspend fun acceptGps(snapshot: PhoneGpsAdapterSnapshot) {
        // Stored first so that locateCurrentCity and startInternal read this snapshot.
        mutableState.update { it.copy(gps = snapshot) }
        // The log detail is the accuracy for a fix, else the rejection code name, else empty.
        recordLog(
            type = "GPS_${snapshot.state.name}",
            measurementId = snapshot.measurement?.measurementId,
            detail = snapshot.measurement?.let { "accuracy_m=${it.accuracyMeters}" }
                ?: snapshot.rejectionCode?.name.orEmpty(),
        )
        val measurement = snapshot.measurement
        if (snapshot.state == PhoneGpsAvailabilityState.AVAILABLE && measurement != null) {
            // Distance is updated before the engine sees this fix, so its RUNNING check uses the
            // status from before the fix.
            updateDistance(measurement)
            applyEngine(PhoneGpsVoiceRouteInput.GpsAvailable(measurement))
        } else {
            // Any state other than AVAILABLE, or AVAILABLE without a measurement, is reported as
            // GPS unavailable.
            applyEngine(PhoneGpsVoiceRouteInput.GpsUnavailable(snapshot.reason))
        }
    }

    private suspend fun runButtonInternal() {
        // Decides from the engine status last copied into UI state, so one button starts, pauses
        // or resumes; any other status does nothing.
        when (mutableState.value.engine.status) {
            PhoneGpsVoiceSessionStatus.READY,
            PhoneGpsVoiceSessionStatus.FINISHED,
            PhoneGpsVoiceSessionStatus.ABORTED -> startInternal()
            PhoneGpsVoiceSessionStatus.RUNNING,
            PhoneGpsVoiceSessionStatus.WAITING_GPS -> pauseInternal()
            PhoneGpsVoiceSessionStatus.PAUSED,
            PhoneGpsVoiceSessionStatus.SPEECH_ERROR -> resumeInternal()
            else -> Unit
        }
    }

    private suspend fun startInternal() {
        val current = mutableState.value
        // Any non-blank startGateMessage in the UI state blocks the start and is shown as the
        // message.
        if (current.startGateMessage.isNotBlank()) {
            mutableState.update { it.copy(message = current.startGateMessage) }
            return
        }
        val pinned = requireNotNull(current.pinnedRoute)
        // The usage event is queued before anything starts; if saving it fails, the exam does not
        // start.
        runCatching { usageOutbox.enqueue(pinned, nowMs()) }
            .onSuccess { event -> recordLog(type = "USAGE_QUEUED", utteranceId = event?.usageEventId) }
            .onFailure { error ->
                mutableState.update { it.copy(message = error.message ?: "线路使用事件保存失败") }
                // Returns from startInternal itself, which works because onFailure is inline.
                return
            }

        speechModule.control(LocalSpeechCommand.STOP)
        // Distance is measured from the fix current at start.
        lastDistanceMeasurement = current.gps.measurement
        elapsedBeforePauseMs = 0L
        // Opens a new running stretch and drops any time from an earlier session.
        elapsedStartedAtNanos = elapsedNanos()
        mutableState.update { it.copy(distanceMeters = 0.0, elapsedMs = 0L, message = "") }
        // Each start gets a new random session id.
        applyEngine(PhoneGpsVoiceRouteInput.Start(UUID.randomUUID().toString()))
        // Lighting lines are queued after Start, so they carry the new session id read back from
        // state.
        if (current.lightingEnabled) {
            current.lights.filter { it.title.isNotBlank() }.forEach { light ->
                speechModule.enqueue(
                    PhoneGpsVoiceUtterance(
                        sessionId = mutableState.value.engine.sessionId,
                        utteranceId = UUID.randomUUID().toString(),
                        sourceType = PhoneGpsVoiceSourceType.LIGHTING,
                        routeStepId = null,
                        text = light.title,
                    ),
                )
            }
        }
        // The timer starts after Start because its loop exits at once unless the status is RUNNING
        // or WAITING_GPS.
        startTimer()
        flushUsage()
    }

    private suspend fun pauseInternal() {
        // Folds the live stretch into the paused total before clearing the start mark; in the
        // reverse order the stretch would be lost. Example: 12 000 ms earlier plus a 3.5 s stretch
        // gives 15 500 ms.
        elapsedBeforePauseMs = currentElapsedMs()
        elapsedStartedAtNanos = null
        timer?.cancel()
        speechModule.control(LocalSpeechCommand.PAUSE)
        applyEngine(PhoneGpsVoiceRouteInput.Pause)
    }

    private suspend fun resumeInternal() {
        val needAcknowledge = mutableState.value.engine.status == PhoneGpsVoiceSessionStatus.SPEECH_ERROR
        // After a plain pause the start mark is null, so this keeps the total; from SPEECH_ERROR
        // the clock may still be running, so its stretch is folded in before the new mark.
        elapsedBeforePauseMs = currentElapsedMs()
        elapsedStartedAtNanos = elapsedNanos()
        // After a speech error the engine resumes before speech does; otherwise speech resumes
        // first.
        if (needAcknowledge) {
            applyEngine(PhoneGpsVoiceRouteInput.Resume)
            speechModule.control(LocalSpeechCommand.RESUME)
        } else {
            speechModule.control(LocalSpeechCommand.RESUME)
            applyEngine(PhoneGpsVoiceRouteInput.Resume)
        }
        startTimer()
    }

    private suspend fun abortInternal() {
        speechModule.control(LocalSpeechCommand.STOP)
        // The last timer value stays in elapsedMs, but the live stretch is not added to
        // elapsedBeforePauseMs.
        timer?.cancel()
        elapsedStartedAtNanos = null
        applyEngine(PhoneGpsVoiceRouteInput.Abort)
    }

    private suspend fun toggleLightingInternal(enabled: Boolean) {
        // Disabling clears only the flags; the loaded lights stay in state.
        if (!enabled) {
            mutableState.update { it.copy(lightingEnabled = false, lightingLoading = false, message = "") }
            return
        }
        val field = mutableState.value.selectedField
        val configRepository = roadConfigRepository
        // Needs a selected field and a repository; without them the flag is never set.
        if (field == null || configRepository == null) {
            mutableState.update { it.copy(message = "请先选择考场") }
            return
        }
        mutableState.update { it.copy(lightingEnabled = true, lightingLoading = true, message = "") }
        val result = runCatching { configRepository.loadRandomLights(field.id.toString()) }
        mutableState.update {
            it.copy(
                lightingEnabled = !result.getOrNull().isNullOrEmpty(),
                lightingLoading = false,
                lights = result.getOrNull().orEmpty(),
                message = result.exceptionOrNull()?.message
                    ?: if (result.getOrNull().isNullOrEmpty()) "当前考场没有可用灯光数据" else "",
            )
        }
    }

    private suspend fun acceptSpeech(event: LocalSpeechEvent) {
        // Each speech event becomes the matching engine input with its utterance id.
        when (event) {
            is LocalSpeechEvent.Started -> applyEngine(PhoneGpsVoiceRouteInput.SpeechStarted(event.utteranceId))
            is LocalSpeechEvent.Completed -> applyEngine(PhoneGpsVoiceRouteInput.SpeechCompleted(event.utteranceId))
            is LocalSpeechEvent.Error -> applyEngine(PhoneGpsVoiceRouteInput.SpeechError(event.utteranceId, event.reason))
        }
    }

    // All regular engine input passes through here: the input is logged and applied, each returned
    // event is acted on in order, then the new state and a display built from the pinned route are
    // copied into UI state.
    private suspend fun applyEngine(input: PhoneGpsVoiceRouteInput) {
        // The type is INPUT_ plus the input's class simple name in upper case, e.g. GpsAvailable
        // gives INPUT_GPSAVAILABLE.
        recordLog(type = "INPUT_${input::class.java.simpleName.uppercase(Locale.US)}")
        val update = routeEngine.accept(input)
        // Speech requests are queued before the UI state takes the new engine state.
        update.events.forEach { event ->
            when (event) {
                is PhoneGpsVoiceRouteEvent.VoiceRequested -> {
                    recordLog(
                        type = "VOICE_REQUESTED",
                        routeStepId = event.utterance.routeStepId,
                        utteranceId = event.utterance.utteranceId,
                        detail = event.utterance.sourceType.name,
                    )
                    speechModule.enqueue(event.utterance)
                }
                is PhoneGpsVoiceRouteEvent.ManualVoiceRequested -> {
                    recordLog(
                        type = "MANUAL_VOICE_REQUESTED",
                        routeStepId = event.utterance.routeStepId,
                        utteranceId = event.utterance.utteranceId,
                    )
                    speechModule.enqueue(event.utterance)
                }
                is PhoneGpsVoiceRouteEvent.ManualFinishRequested -> {
                    recordLog(
                        type = "MANUAL_FINISH_REQUESTED",
                        routeStepId = event.utterance.routeStepId,
                        utteranceId = event.utterance.utteranceId,
                    )
                    speechModule.enqueue(event.utterance)
                }
                is PhoneGpsVoiceRouteEvent.SilentStepReached -> recordLog(
                    type = "SILENT_STEP_REACHED",
                    routeStepId = event.routeStepId,
                )
                is PhoneGpsVoiceRouteEvent.RouteStepAdvanced -> recordLog(
                    type = "ROUTE_STEP_ADVANCED",
                    routeStepId = event.routeStepId,
                )
                is PhoneGpsVoiceRouteEvent.VoicePlaybackFailed -> {
                    recordLog(
                        type = "VOICE_PLAYBACK_ERROR",
                        utteranceId = event.utteranceId,
                        detail = event.reason,
                    )
                    // automatic picks which text; a non-blank engine message below replaces it.
                    mutableState.update {
                        it.copy(
                            message = if (event.automatic) {
                                "本地语音播放异常，点击继续重试"
                            } else {
                                "手工语音播放失败"
                            },
                        )
                    }
                }
                is PhoneGpsVoiceRouteEvent.VoiceRouteFinished -> {
                    recordLog(type = "VOICE_ROUTE_FINISHED")
                    // Finishing freezes the clock by folding the live stretch into the total, so
                    // the elapsed time stops there.
                    timer?.cancel()
                    elapsedBeforePauseMs = currentElapsedMs()
                    elapsedStartedAtNanos = null
                }
            }
        }
        // With no pinned route the display is empty.
        val route = mutableState.value.pinnedRoute?.route
        mutableState.update {
            it.copy(
                engine = update.state,
                display = route?.let { source -> PhoneGpsExamDisplayMapper.map(source, update.state) }
                    ?: PhoneGpsExamDisplay(emptyList(), emptyList()),
                message = update.state.message.ifBlank { it.message },
            )
        }
    }

    private fun updateDistance(measurement: PhoneGpsMeasurement) {
        // Outside RUNNING, including WAITING_GPS and PAUSED, fixes only move the reference point,
        // so time off the clock adds no distance.
        if (mutableState.value.engine.status != PhoneGpsVoiceSessionStatus.RUNNING) {
            lastDistanceMeasurement = measurement
            return
        }
        val previous = lastDistanceMeasurement
        lastDistanceMeasurement = measurement
        // A repeated measurement id adds nothing.
        if (previous == null || previous.measurementId == measurement.measurementId) return
        val delta = phoneGpsDistanceMeters(previous.latitude, previous.longitude, measurement.latitude, measurement.longitude)
        // Ignore implausible jumps between consecutive fixes.
        if (!delta.isFinite() || delta !in 0.0..100.0) return
        // Example: fixes 30 m apart add 30; a 150 m jump is dropped but still becomes the new
        // reference.
        mutableState.update { it.copy(distanceMeters = it.distanceMeters + delta) }
    }

    private fun startTimer() {
        // Cancels any earlier ticker so at most one started here runs.
        timer?.cancel()
        timer = viewModelScope.launch {
            // The loop ends by itself once the status leaves RUNNING and WAITING_GPS, e.g. on
            // PAUSED or FINISHED.
            while (isActive && mutableState.value.engine.status in setOf(
                    PhoneGpsVoiceSessionStatus.RUNNING,
                    PhoneGpsVoiceSessionStatus.WAITING_GPS,
                )
            ) {
                mutableState.update { it.copy(elapsedMs = currentElapsedMs()) }
                // Ticks about every 500 ms, so the shown time trails the real time by about half a
                // second at most.
                delay(500L)
            }
        }
    }

    // Paused total plus the live stretch in whole ms, with a negative nano difference counted as
    // zero. Example: 2 000 ms plus 1 750 000 000 ns gives 3 750 ms.
    private fun currentElapsedMs(): Long =
        elapsedBeforePauseMs +
            ((elapsedStartedAtNanos?.let { (elapsedNanos() - it).coerceAtLeast(0L) } ?: 0L) / 1_000_000L)

    private fun flushUsage() {
        // Runs in its own coroutine outside the command queue; a thrown or null result leaves
        // state unchanged.
        viewModelScope.launch {
            val result = runCatching { usageOutbox.flush() }.getOrNull() ?: return@launch
            mutableState.update {
                it.copy(
                    usagePendingCount = result.pending,
                    message = if (result.lastError.isBlank() || it.message.isNotBlank()) {
                        it.message
                    } else {
                        "使用次数将在联网后自动同步"
                    },
                )
            }
        }
    }

    private suspend fun recordLog(
        type: String,
        measurementId: String? = null,
        routeStepId: String? = null,
        utteranceId: String? = null,
        detail: String = "",
    ) {
        // Session and route identity come from state at call time, so the INPUT entry in
        // applyEngine carries the state from before that input.
        val state = mutableState.value
        logSequence += 1
        // Logging failures are swallowed so they never interrupt the exam; detail is cut to its
        // first 160 characters.
        runCatching {
            sessionLogger.record(
                PhoneGpsExamLogEntry(
                    recordedAtMs = nowMs(),
                    sequence = logSequence,
                    sessionId = state.engine.sessionId,
                    routeUuid = state.pinnedRoute?.routeUuid.orEmpty(),
                    routeVersion = state.pinnedRoute?.version ?: 0,
                    type = type,
                    measurementId = measurementId,
                    routeStepId = routeStepId,
                    utteranceId = utteranceId,
                    detail = detail.take(160),
                ),
            )
        }
    }

    private fun destroyInternal() {
        timer?.cancel()
        speechModule.control(LocalSpeechCommand.STOP)
        // The engine's update from Destroy is discarded.
        routeEngine.accept(PhoneGpsVoiceRouteInput.Destroy)
    }

    override fun onCleared() {
        // Queued before the channel closes; closing still lets already-queued commands be
        // received.
        commands.trySend(PhoneGpsExamCommand.Destroy)
        commands.close()
        // Speech shutdown is called directly, not through the queue.
        speechModule.shutdown()
        super.onCleared()
    }
}

/**
 * Prepends the city when no entry shares its adcode; a null city or one whose adcode is present
 * returns the list unchanged, so a different name for an existing adcode is not applied.
 */
private fun List<PhoneGpsExamCity>.including(city: PhoneGpsExamCity?): List<PhoneGpsExamCity> =
    city?.takeUnless { item -> any { it.cityAdcode == item.cityAdcode } }?.let { listOf(it) + this } ?: this

/**
 * Adds a directory's own city, so after a directory is applied its city is in the list.
 */
private fun List<PhoneGpsExamCity>.including(
    directory: PhoneGpsExamDirectory,
): List<PhoneGpsExamCity> = including(
    PhoneGpsExamCity(directory.cityAdcode, directory.cityName),
)
