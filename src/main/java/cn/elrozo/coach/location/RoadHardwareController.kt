/*
 * Coordinates three position sources, the phone's own GNSS through LocationEngine, an external RTK
 * receiver through ExternalRtkManager and a CORS correction stream through CorsManager, and folds
 * them into one RoadHardwareState flow. Every update to phoneGpsAdapter and selectionEngine runs
 * inside dispatchPhoneGps or dispatchSelection, which hand the fresh snapshot to at most one bound
 * sink before the state flow is updated. A once-per-second watchdog refreshes both engines and
 * drops stale phone fixes while location runs. Call startLocation before relying on phone data,
 * and call close last, since it ends the session and cancels the coroutine scope.
 */
package cn.elrozo.coach.location

import android.content.Context
import android.location.GnssMeasurementsEvent
import android.location.GnssNavigationMessage
import android.location.Location
import android.os.SystemClock
import android.util.Log
import androidx.core.content.edit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class RoadHardwareController(context: Context) {
    /**
     * Only the application context is kept, so the controller does not hold on to whatever
     * component created it.
     */
    private val appContext = context.applicationContext
    /**
     * Stores the Bluetooth address of the last RTK receiver that reached the connected state;
     * connectSavedRtkAndCors reads it back to pick a paired device.
     */
    private val rtkPreferences = appContext.getSharedPreferences(
        RTK_DEVICE_PREFERENCES,
        Context.MODE_PRIVATE
    )
    /**
     * Caches the last motion sensor scan so startup can fill phoneMotionSensors without
     * rescanning; loadPhoneMotionSensorCapabilities applies the version check.
     */
    private val phoneSensorPreferences = appContext.getSharedPreferences(
        PHONE_SENSOR_PROFILE_PREFERENCES,
        Context.MODE_PRIVATE
    )
    private val engine = LocationEngine()
    /**
     * Shared by selectionEngine and by the watchdog, whose phone-fix freshness cutoff uses
     * sampleFreshnessMs from these same options.
     */
    private val samplingOptions = TrackSamplingOptions(5.0)
    private val selectionEngine = LocationSelectionEngine(samplingOptions)
    private val phoneGpsAdapter = PhoneGpsCollectionAdapter()
    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope; Main.immediate runs
     * the watchdog loop on the main thread without a redispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Single source of published state; every writer uses update, which applies its copy
     * atomically, so concurrent callbacks do not lose each other's fields.
     */
    private val _state = MutableStateFlow(RoadHardwareState())
    val state: StateFlow<RoadHardwareState> = _state.asStateFlow()

    /**
     * Handle to the running watchdog loop; null while location is stopped.
     */
    private var watchdog: Job? = null
    /**
     * Latest phone fix in sample form; onStatus patches its satellite fields and the watchdog
     * clears it once it ages out.
     */
    private var lastPhoneSample: PhoneGpsSample? = null
    /**
     * Two separate locks, so a phone GPS dispatch and a selection dispatch never wait on each
     * other; each lock also guards its matching sink and owner fields.
     */
    private val selectionDispatchLock = Any()
    private val phoneGpsDispatchLock = Any()
    /**
     * At most one collection sink is bound at a time; its owner is compared by identity so only
     * the binder can replace or unbind it.
     */
    private var collectionSelectionSink: ((LocationSelectionSnapshot) -> Unit)? = null
    private var collectionSelectionSinkOwner: Any? = null
    private var phoneGpsSink: ((PhoneGpsAdapterSnapshot) -> Unit)? = null
    private var phoneGpsSinkOwner: Any? = null
    /**
     * Hex identity hash that tags every log line, so output from two controller instances can be
     * told apart.
     */
    private val traceInstance = Integer.toHexString(System.identityHashCode(this))
    /**
     * rtkTraceCount counts RTK fixes since the last logged one; the key and time of that log drive
     * the rate limit in traceRtkFix.
     */
    private var rtkTraceCount = 0
    private var lastRtkTraceKey = ""
    private var lastRtkTraceAtNanos = 0L

    private val rtkManager = ExternalRtkManager(
        context = appContext,
        callback = object : ExternalRtkManager.Callback {
            // Each RTK fix goes to CorsManager first, then to the selection engine, and a fix also
            // clears any message shown.
            override fun onFix(snapshot: RtkFixSnapshot) {
                corsManager.updatePosition(snapshot)
                val selection = dispatchSelection { selectionEngine.updateRtk(snapshot) }
                _state.update { it.copy(rtkFix = snapshot, selection = selection, message = "") }
                traceRtkFix(snapshot, selection)
            }

            override fun onSatellites(satellites: List<RtkSatelliteInfo>) {
                _state.update { it.copy(rtkSatellites = satellites) }
            }

            // Handles an RTK link change in order: tell CorsManager, remember a connected device's
            // address, possibly start CORS, tell the selection engine, then publish.
            override fun onLinkState(state: RtkLinkState) {
                corsManager.onRtkLinkState(state)
                // Only a link that reaches connected with a known address is saved, so a failed
                // attempt never replaces the preferred receiver.
                if (state.connectionState == "connected") {
                    state.deviceAddress?.let { address ->
                        rtkPreferences.edit { putString(PREFERRED_RTK_ADDRESS, address) }
                    }
                }
                // shouldAutoConnectCors decides from the autoConnectCors flag, the new RTK link
                // state and the current CORS state; connectSelectedCors then still skips the call
                // if CORS is already connecting, connected or reconnecting.
                if (shouldAutoConnectCors(
                        autoConnectCors,
                        state.connectionState,
                        corsManager.state().connectionState,
                    )
                ) {
                    connectSelectedCors()
                }
                val selection = dispatchSelection {
                    selectionEngine.updateRtkLink(state.connectionState == "connected")
                }
                _state.update {
                    // Any new state other than connected drops the cached fix and satellite list
                    // along with the link change.
                    val rtkConnected = state.connectionState == "connected"
                    it.copy(
                        rtkLinkState = state,
                        rtkFix = if (rtkConnected) it.rtkFix else null,
                        rtkSatellites = if (rtkConnected) it.rtkSatellites else emptyList(),
                        selection = selection,
                        message = messageAfterRtkLinkChange(
                            it.message,
                            it.rtkLinkState.lastError,
                            state.connectionState,
                        ),
                    )
                }
            }

            // Only the message changes here; link and fix fields are left for onLinkState to
            // update.
            override fun onError(error: RtkManagerError) {
                _state.update { it.copy(message = error.message) }
            }
        },
    )

    /**
     * Declared after rtkManager because it takes rtkManager as an argument; the RTK callback above
     * reads this property only when one of its methods runs. Each CORS state change replaces the
     * message with lastError, or clears it when there is none.
     */
    private val corsManager: CorsManager = CorsManager(
        context = appContext,
        rtkManager = rtkManager,
        callback = { corsState -> _state.update { it.copy(corsLinkState = corsState, message = corsState.lastError ?: "") } },
    )
    /**
     * When true, an RTK link that becomes connected may also start the selected CORS profile; only
     * connectSavedRtkAndCors sets it, and disconnectRtk, disconnectCors, stopSession and the
     * PHONE_GPS_ONLY policy clear it.
     */
    private var autoConnectCors = false

    /**
     * Startup restores cached sensor capabilities, null when no valid cache is stored, and loads
     * the CORS profile list; it neither scans sensors nor starts location.
     */
    init {
        Log.i(LOG_TAG, "app controller instance=$traceInstance created")
        _state.update {
            it.copy(
                phoneMotionSensors = loadPhoneMotionSensorCapabilities(),
            )
        }
        refreshCorsProfiles()
    }

    /**
     * Scans only when no capabilities are loaded, such as on first run or after a cache with
     * another version was rejected.
     */
    fun ensurePhoneMotionSensorCapabilities() {
        if (_state.value.phoneMotionSensors != null) return
        scanPhoneMotionSensorCapabilities()
    }

    fun rescanPhoneMotionSensorCapabilities() {
        scanPhoneMotionSensorCapabilities()
    }

    /**
     * Resets the phone adapter and publishes its fresh snapshot before starting the engine, so
     * observers see no data left from a previous run. Returns the engine's start error, or null
     * once location is running and the watchdog has started.
     */
    fun startLocation(
        foregroundService: Boolean = true,
    ): LocationEngineError? {
        val startedPhoneSnapshot = dispatchPhoneGps { phoneGpsAdapter.reset() }
        _state.update { it.copy(phoneGps = startedPhoneSnapshot) }
        val error = engine.start(
            appContext,
            LocationEngineOptions(foregroundService, 1000L, 0f, false, false, false),
            object : LocationEngine.Callback {
            override fun onLocation(location: Location) {
                // The sample below takes its satellite fields from the last status report rather
                // than from the Location.
                val phoneSnapshot = dispatchPhoneGps {
                    phoneGpsAdapter.updateLocation(location)
                }
                val status = _state.value.gpsStatus
                // Each optional field stays null when the Location lacks it; for example, no
                // hasSpeed gives speedMetersPerSecond = null rather than 0.
                val sample = PhoneGpsSample(
                    latitude = location.latitude,
                    longitude = location.longitude,
                    altitudeMeters = if (location.hasAltitude()) location.altitude else null,
                    accuracyMeters = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
                    speedMetersPerSecond = if (location.hasSpeed()) location.speed.toDouble() else null,
                    bearingDegrees = if (location.hasBearing()) location.bearing.toDouble() else null,
                    visibleSatellites = status?.visibleSatellites,
                    usedSatellites = status?.usedSatellites,
                    top4Cn0DbHz = status?.top4Cn0DbHz?.toDouble(),
                    timeMs = location.time,
                    elapsedRealtimeNanos = location.elapsedRealtimeNanos,
                )
                // Kept so later status reports can refresh this fix's satellite fields and the
                // watchdog can test its age.
                lastPhoneSample = sample
                val selection = dispatchSelection { selectionEngine.updatePhoneGps(sample) }
                _state.update {
                    it.copy(
                        locationRunning = true,
                        gpsLocation = Wgs84Coordinate(location.latitude, location.longitude, sample.accuracyMeters?.toFloat()),
                        gpsSpeedMetersPerSecond = sample.speedMetersPerSecond?.toFloat(),
                        gpsBearingDegrees = sample.bearingDegrees?.toFloat(),
                        gpsElapsedRealtimeNanos = sample.elapsedRealtimeNanos,
                        selection = selection,
                        phoneGps = phoneSnapshot,
                        message = "",
                    )
                }
            }

            override fun onStatus(status: LocationEngineStatus) {
                val phoneSnapshot = dispatchPhoneGps {
                    phoneGpsAdapter.updateDiagnostics(status)
                }
                // A status report re-scores the last fix with the new satellite counts; before any
                // fix has arrived there is nothing to patch, so the selection is only refreshed.
                val updatedSample = lastPhoneSample?.copy(
                    visibleSatellites = status.visibleSatellites,
                    usedSatellites = status.usedSatellites,
                    top4Cn0DbHz = status.top4Cn0DbHz?.toDouble(),
                )
                if (updatedSample != null) {
                    lastPhoneSample = updatedSample
                }
                val selection = dispatchSelection {
                    updatedSample?.let(selectionEngine::updatePhoneGps) ?: selectionEngine.refresh()
                }
                _state.update {
                    it.copy(
                        gpsStatus = status,
                        selection = selection,
                        phoneGps = phoneSnapshot,
                    )
                }
            }

            // Errors only set the message; locationRunning is left as it was.
            override fun onError(error: LocationEngineError) {
                _state.update { it.copy(message = error.message) }
            }

            // Navigation messages and raw measurements are ignored by this controller.
            override fun onNavigationMessage(message: GnssNavigationMessage) = Unit
            override fun onRawMeasurements(event: GnssMeasurementsEvent) = Unit
        })
        // The watchdog starts only after a successful start; on failure locationRunning is set
        // false and the error becomes the message.
        if (error == null) {
            _state.update { it.copy(locationRunning = true, message = "") }
            startWatchdog()
        } else {
            _state.update { it.copy(locationRunning = false, message = error.message) }
        }
        return error
    }

    /**
     * Stops in a fixed order: the engine first so no more fixes arrive, then the watchdog so it
     * cannot refresh half-cleared state, then the cached sample, adapter and selection, and
     * finally the published GPS fields.
     */
    fun stopLocation() {
        engine.stop()
        watchdog?.cancel()
        watchdog = null
        lastPhoneSample = null
        val stoppedPhoneSnapshot = dispatchPhoneGps { phoneGpsAdapter.stop() }
        val selection = dispatchSelection { selectionEngine.clearPhoneGps() }
        _state.update {
            it.copy(
                locationRunning = false,
                gpsLocation = null,
                gpsSpeedMetersPerSecond = null,
                gpsBearingDegrees = null,
                gpsElapsedRealtimeNanos = null,
                phoneGps = stoppedPhoneSnapshot,
                selection = selection,
            )
        }
    }

    /**
     * Choosing PHONE_GPS_ONLY also turns off CORS auto-connect, so a later RTK link change cannot
     * start corrections under a phone-only policy.
     */
    fun selectPolicy(policy: LocationSourcePolicy) {
        if (policy == LocationSourcePolicy.PHONE_GPS_ONLY) {
            autoConnectCors = false
        }
        val selection = dispatchSelection { selectionEngine.setPolicy(policy) }
        _state.update { it.copy(selection = selection) }
    }

    /**
     * Forces a fresh evaluation, which also reaches the bound collection sink, and mirrors it into
     * the state flow before returning it.
     */
    fun currentSelectionSnapshot(): LocationSelectionSnapshot {
        val selection = dispatchSelection { selectionEngine.refresh() }
        _state.update { it.copy(selection = selection) }
        return selection
    }

    fun currentPhoneGpsSnapshot(): PhoneGpsAdapterSnapshot {
        val snapshot = dispatchPhoneGps {
            phoneGpsAdapter.refresh()
        }
        _state.update { it.copy(phoneGps = snapshot) }
        return snapshot
    }

    /**
     * Binds the single phone GPS sink. The same owner may rebind to replace its sink, while a
     * different owner makes check throw IllegalStateException. The sink is called at once with the
     * adapter's current snapshot, under the lock, so it sees the present state before any later
     * dispatch.
     */
    fun bindPhoneGpsSink(
        owner: Any,
        sink: (PhoneGpsAdapterSnapshot) -> Unit,
    ) {
        synchronized(phoneGpsDispatchLock) {
            check(phoneGpsSinkOwner == null || phoneGpsSinkOwner === owner) {
                "已有其他手机 GPS 产品线会话绑定定位事件"
            }
            phoneGpsSinkOwner = owner
            phoneGpsSink = sink
            sink(phoneGpsAdapter.current())
        }
    }

    /**
     * Ignored unless called by the bound owner, so a stale session cannot unbind the one that
     * replaced it.
     */
    fun unbindPhoneGpsSink(owner: Any) {
        synchronized(phoneGpsDispatchLock) {
            if (phoneGpsSinkOwner !== owner) return
            phoneGpsSinkOwner = null
            phoneGpsSink = null
        }
    }

    /**
     * Same ownership rule as bindPhoneGpsSink, but no snapshot is pushed on binding; the sink
     * first hears from the next selection dispatch.
     */
    fun bindCollectionSelectionSink(owner: Any, sink: (LocationSelectionSnapshot) -> Unit) {
        synchronized(selectionDispatchLock) {
            check(collectionSelectionSinkOwner == null || collectionSelectionSinkOwner === owner) {
                "已有其他线路采集器绑定定位事件"
            }
            collectionSelectionSinkOwner = owner
            collectionSelectionSink = sink
        }
    }

    fun unbindCollectionSelectionSink(owner: Any) {
        synchronized(selectionDispatchLock) {
            if (collectionSelectionSinkOwner !== owner) return
            collectionSelectionSinkOwner = null
            collectionSelectionSink = null
        }
    }

    /**
     * Logs the current RTK fix and selection result; reading _state.value once keeps every logged
     * field from the same snapshot, and absent values print as a dash or none.
     */
    fun traceAnchorAttempt() {
        val current = _state.value
        val fix = current.rtkFix
        Log.i(
            LOG_TAG,
            "app instance=$traceInstance mark " +
                "epoch=${fix?.sourceTime ?: "-"} " +
                "type=${fix?.fixType ?: "none"} " +
                "ggaQuality=${current.rtkLinkState.nmeaFixQuality ?: "-"} " +
                "correctionAge=${fix?.ageOfCorrectionSec ?: "-"} " +
                "hAcc=${fix?.hAcc ?: "-"} " +
                "hdop=${fix?.hdop ?: "-"} " +
                "selection=${current.selection.status.state} " +
                "reason=${current.selection.status.reason} " +
                "usage=${current.selection.currentSample?.usage ?: "-"} " +
                "epochs=${current.selection.status.confirmedEpochs}/${current.selection.status.requiredEpochs} " +
                "sequence=${current.selection.trackSampleSequence} " +
                "accepted=${current.selection.currentSample != null}",
        )
    }

    /**
     * Asks the receiver for 5 position outputs per second while collecting and 1 otherwise.
     */
    fun setCollectionSamplingEnabled(enabled: Boolean) {
        rtkManager.setPositionOutputRateHz(if (enabled) 5 else 1)
    }

    /**
     * rtkDeviceScanRunning blocks a second scan; it stays true through onDevicesChanged and is
     * cleared by onFinished or by an error returned at once from scanNearbyDevices.
     */
    fun refreshRtkDevices() {
        if (_state.value.rtkDeviceScanRunning) return
        _state.update { it.copy(rtkDeviceScanRunning = true, message = "") }
        val error = rtkManager.scanNearbyDevices(object : ExternalRtkManager.DeviceDiscoveryCallback {
            override fun onDevicesChanged(devices: List<RtkBluetoothDevice>) {
                _state.update { it.copy(rtkDevices = devices, rtkDeviceScanRunning = true, message = "") }
            }

            override fun onFinished(devices: List<RtkBluetoothDevice>) {
                _state.update {
                    it.copy(
                        rtkDevices = devices,
                        rtkDeviceScanRunning = false,
                        message = if (devices.isEmpty()) NEARBY_RTK_SCAN_EMPTY_MESSAGE else "",
                    )
                }
            }
        })
        error?.let { remoteError ->
            _state.update { it.copy(rtkDeviceScanRunning = false, message = remoteError.message) }
        }
    }

    /**
     * Switches to RTK_GRADED and marks the RTK link down in the selection before connecting, so a
     * fix from an earlier link cannot be chosen while the new one comes up; the cached fix and
     * satellites are cleared too.
     */
    fun connectRtk(address: String, transport: String = "spp") {
        selectPolicy(LocationSourcePolicy.RTK_GRADED)
        val selection = dispatchSelection { selectionEngine.updateRtkLink(false) }
        _state.update { it.copy(selection = selection, rtkFix = null, rtkSatellites = emptyList()) }
        rtkManager.connect(address, transport)?.let { error -> _state.update { it.copy(message = error.message) } }
    }

    /**
     * The flag is cleared before disconnecting so no following link change starts CORS; the
     * selection is told the link is down right away instead of waiting for a callback.
     */
    fun disconnectRtk() {
        autoConnectCors = false
        rtkManager.disconnect()
        val selection = dispatchSelection { selectionEngine.updateRtkLink(false) }
        _state.update { it.copy(selection = selection, rtkFix = null, rtkSatellites = emptyList()) }
    }

    /**
     * CORS is dropped before RTK, then the policy becomes phone-only.
     */
    fun usePhoneGps() {
        disconnectCors()
        disconnectRtk()
        selectPolicy(LocationSourcePolicy.PHONE_GPS_ONLY)
    }

    /**
     * Brings up the saved setup in two halves. First a CORS profile is chosen from the saved list,
     * and corsReady becomes true only when select succeeds; a CORS failure sets the message but
     * does not stop the RTK half. Then a paired receiver is picked, preferring the saved address.
     * A SecurityException while reading paired devices is the only early return. The state holds a
     * single message, so a later RTK message replaces an earlier CORS one.
     */
    fun connectSavedRtkAndCors() {
        var corsReady = false
        val savedProfiles = runCatching { corsManager.profiles() }
        savedProfiles.onSuccess { profiles ->
            val corsId = preferredAvailableId(
                selectedId = corsManager.selectedProfileId(),
                availableIds = profiles.map(CorsProfile::id),
            )
            if (corsId == null) {
                _state.update { it.copy(message = CORS_PROFILE_REQUIRED_MESSAGE) }
            } else {
                corsManager.select(corsId)?.let { error ->
                    _state.update { it.copy(message = error.message) }
                } ?: run {
                    refreshCorsProfiles()
                    corsReady = true
                }
            }
        }.onFailure { error ->
            _state.update { it.copy(message = error.message ?: CORS_PROFILES_FAILED_MESSAGE) }
        }
        val device = try {
            preferredRtkDevice(
                devices = rtkManager.pairedDevices(),
                preferredAddress = rtkPreferences.getString(PREFERRED_RTK_ADDRESS, null),
            )
        } catch (_: SecurityException) {
            _state.update { it.copy(message = BLUETOOTH_PERMISSION_REQUIRED_MESSAGE) }
            return
        }
        if (device == null) {
            _state.update { it.copy(message = RTK_DEVICE_REQUIRED_MESSAGE) }
        } else {
            // CORS is armed here rather than started: with the flag set, onLinkState can connect
            // it once the RTK link reports connected.
            autoConnectCors = corsReady
            selectPolicy(LocationSourcePolicy.RTK_GRADED)
            // An existing connection brings no new link event, so CORS is connected directly; an
            // attempt in progress is left alone; any other state opens a new connection to the
            // chosen device.
            when (rtkManager.state().connectionState) {
                "connected" -> if (autoConnectCors) connectSelectedCors()
                "connecting", "reconnecting" -> Unit
                else -> connectRtk(device.address)
            }
        }
    }

    /**
     * Reloads the profiles and the selected id together; a selected id missing from the list
     * yields null for both profile id and name.
     */
    fun refreshCorsProfiles() {
        runCatching {
            val loadedProfiles = corsManager.profiles()
            val selected = corsManager.selectedProfileId()
            loadedProfiles to loadedProfiles.firstOrNull { profile -> profile.id == selected }
        }.onSuccess { (loadedProfiles, selected) ->
            _state.update {
                it.copy(
                    corsProfiles = loadedProfiles,
                    corsLinkState = if (it.corsLinkState.connectionState in setOf("connecting", "connected", "reconnecting")) {
                        it.corsLinkState
                    } else {
                        it.corsLinkState.copy(
                            profileId = selected?.id,
                            profileName = selected?.name,
                        )
                    },
                )
            }
        }.onFailure { error ->
            _state.update { it.copy(corsProfiles = emptyList(), message = error.message ?: CORS_PROFILES_FAILED_MESSAGE) }
        }
    }

    /**
     * Returns null on success, after reloading the list, or the error's message, with a fixed
     * fallback when the exception carries none.
     */
    fun saveCorsProfile(profile: CorsProfile): String? =
        runCatching { corsManager.save(profile) }
            .onSuccess { refreshCorsProfiles() }
            .exceptionOrNull()
            ?.let { error -> error.message ?: CORS_PROFILE_SAVE_FAILED_MESSAGE }

    /**
     * On success the list is reloaded and the message names the imported profile.
     */
    fun importCorsProfileFromClipboard() {
        runCatching { corsManager.importProfileFromClipboard() }
            .onSuccess { profile ->
                refreshCorsProfiles()
                _state.update {
                    it.copy(message = CORS_PROFILE_IMPORTED_MESSAGE_PREFIX + profile.name)
                }
            }
            .onFailure { error ->
                _state.update {
                    it.copy(message = error.message ?: CORS_PROFILE_IMPORT_FAILED_MESSAGE)
                }
            }
    }

    /**
     * delete returning false means nothing was removed, which gets the same fixed message as a
     * thrown error without its own message.
     */
    fun deleteCorsProfile(profileId: String) {
        runCatching { corsManager.delete(profileId) }
            .onSuccess { deleted ->
                if (deleted) {
                    refreshCorsProfiles()
                } else {
                    _state.update { it.copy(message = CORS_PROFILE_DELETE_FAILED_MESSAGE) }
                }
            }
            .onFailure { error ->
                _state.update { it.copy(message = error.message ?: CORS_PROFILE_DELETE_FAILED_MESSAGE) }
            }
    }

    /**
     * Connects the given profile without checking the current CORS state, unlike
     * connectSelectedCors.
     */
    fun connectCors(profileId: String) {
        corsManager.connect(profileId)?.let { error -> _state.update { it.copy(message = error.message) } }
    }

    fun disconnectCors() {
        autoConnectCors = false
        corsManager.disconnect()
    }

    /**
     * Passing false selects AUTO_RTK_PREFERRED, not whichever policy was active before forcing.
     */
    fun setForcePhoneGps(force: Boolean) {
        selectPolicy(if (force) LocationSourcePolicy.PHONE_GPS_ONLY else LocationSourcePolicy.AUTO_RTK_PREFERRED)
    }

    /**
     * Stops phone location, then disconnects CORS and RTK only when each is not already
     * disconnected, with auto-connect cleared before either.
     */
    fun stopSession() {
        stopLocation()
        autoConnectCors = false
        if (corsManager.state().connectionState != "disconnected") disconnectCors()
        if (rtkManager.state().connectionState != "disconnected") disconnectRtk()
    }

    /**
     * Capabilities are saved before they are published; on failure any previously loaded
     * capabilities stay in the state and only the message changes.
     */
    private fun scanPhoneMotionSensorCapabilities() {
        runCatching {
            PhoneMotionSensorCapabilityScanner(appContext).scan()
        }.onSuccess { capabilities ->
            savePhoneMotionSensorCapabilities(capabilities)
            _state.update {
                it.copy(
                    phoneMotionSensors = capabilities,
                    message = "手机硬件能力已扫描",
                )
            }
        }.onFailure { error ->
            _state.update {
                it.copy(message = error.message ?: "手机硬件能力扫描失败")
            }
        }
    }

    /**
     * Returns null unless the stored profile version is 1 and a positive scan time exists, so a
     * missing or older cache makes ensurePhoneMotionSensorCapabilities rescan; sensor flags that
     * are absent read as false.
     */
    private fun loadPhoneMotionSensorCapabilities(): PhoneMotionSensorCapabilities? {
        if (phoneSensorPreferences.getInt(PHONE_SENSOR_PROFILE_VERSION, 0) != 1) return null
        val scannedAtMs = phoneSensorPreferences.getLong(PHONE_SENSOR_SCANNED_AT_MS, 0L)
        if (scannedAtMs <= 0L) return null
        return PhoneMotionSensorCapabilities(
            scannedAtMs = scannedAtMs,
            hasRotationVector = phoneSensorPreferences.getBoolean(PHONE_SENSOR_ROTATION_VECTOR, false),
            hasGameRotationVector = phoneSensorPreferences.getBoolean(PHONE_SENSOR_GAME_ROTATION_VECTOR, false),
            hasGeomagneticRotationVector =
                phoneSensorPreferences.getBoolean(PHONE_SENSOR_GEOMAGNETIC_ROTATION_VECTOR, false),
            hasAccelerometer = phoneSensorPreferences.getBoolean(PHONE_SENSOR_ACCELEROMETER, false),
            hasGyroscope = phoneSensorPreferences.getBoolean(PHONE_SENSOR_GYROSCOPE, false),
            hasMagneticField = phoneSensorPreferences.getBoolean(PHONE_SENSOR_MAGNETIC_FIELD, false),
            hasGravity = phoneSensorPreferences.getBoolean(PHONE_SENSOR_GRAVITY, false),
            hasLinearAcceleration =
                phoneSensorPreferences.getBoolean(PHONE_SENSOR_LINEAR_ACCELERATION, false),
        )
    }

    private fun savePhoneMotionSensorCapabilities(capabilities: PhoneMotionSensorCapabilities) {
        // The version written here must match the one loadPhoneMotionSensorCapabilities accepts;
        // the edit extension applies the write asynchronously by default.
        phoneSensorPreferences.edit {
            putInt(PHONE_SENSOR_PROFILE_VERSION, 1)
            putLong(PHONE_SENSOR_SCANNED_AT_MS, capabilities.scannedAtMs)
            putBoolean(PHONE_SENSOR_ROTATION_VECTOR, capabilities.hasRotationVector)
            putBoolean(PHONE_SENSOR_GAME_ROTATION_VECTOR, capabilities.hasGameRotationVector)
            putBoolean(
                PHONE_SENSOR_GEOMAGNETIC_ROTATION_VECTOR,
                capabilities.hasGeomagneticRotationVector,
            )
            putBoolean(PHONE_SENSOR_ACCELEROMETER, capabilities.hasAccelerometer)
            putBoolean(PHONE_SENSOR_GYROSCOPE, capabilities.hasGyroscope)
            putBoolean(PHONE_SENSOR_MAGNETIC_FIELD, capabilities.hasMagneticField)
            putBoolean(PHONE_SENSOR_GRAVITY, capabilities.hasGravity)
            putBoolean(PHONE_SENSOR_LINEAR_ACCELERATION, capabilities.hasLinearAcceleration)
        }
    }

    /**
     * Cancels any running device scan, ends the session, and cancels the scope last, which also
     * stops any coroutine still running in it.
     */
    fun close() {
        rtkManager.cancelNearbyDeviceScan()
        stopSession()
        Log.i(LOG_TAG, "app controller instance=$traceInstance closed")
        scope.cancel()
    }

    /**
     * Cancelling the earlier job keeps a single loop running even if startLocation is called
     * twice.
     */
    private fun startWatchdog() {
        watchdog?.cancel()
        watchdog = scope.launch {
            while (isActive) {
                // Each pass refreshes both engines, which also pushes snapshots to the bound
                // sinks, then clears stale phone fields from the state.
                val fusion = dispatchSelection { selectionEngine.refresh() }
                val phoneSnapshot = dispatchPhoneGps {
                    phoneGpsAdapter.refresh()
                }
                // The phone fix is dropped once it is older than the sampling freshness window.
                val now = SystemClock.elapsedRealtimeNanos()
                // The age must lie in 0..window nanoseconds; with a 2000 ms window the limit is
                // 2_000_000_000 ns, so a fix 2.5 s old is dropped, and a timestamp later than now
                // gives a negative age and is dropped too. With no sample at all, fresh is false.
                val fresh = lastPhoneSample?.let {
                    val ageNanos = now - it.elapsedRealtimeNanos
                    ageNanos in 0L..samplingOptions.sampleFreshnessMs * 1_000_000L
                } ?: false
                if (!fresh) lastPhoneSample = null
                _state.update {
                    it.copy(
                        gpsLocation = if (fresh) it.gpsLocation else null,
                        gpsSpeedMetersPerSecond = if (fresh) it.gpsSpeedMetersPerSecond else null,
                        gpsBearingDegrees = if (fresh) it.gpsBearingDegrees else null,
                        gpsElapsedRealtimeNanos = if (fresh) it.gpsElapsedRealtimeNanos else null,
                        selection = fusion,
                        phoneGps = phoneSnapshot,
                    )
                }
                // The one-second wait follows the work, so each pass starts about a second after
                // the previous one ends.
                delay(1_000)
            }
        }
    }

    /**
     * Starts the selected profile only when CORS is in some other state, so repeated triggers from
     * link events do not open a second connection.
     */
    private fun connectSelectedCors() {
        if (corsManager.state().connectionState !in setOf("connecting", "connected", "reconnecting")) {
            corsManager.connect()?.let { error ->
                _state.update { it.copy(message = error.message) }
            }
        }
    }

    /**
     * Runs the update and hands its result to the collection sink under one lock, so the sink
     * receives snapshots in the order they were made and cannot be swapped mid-delivery; the same
     * snapshot is returned for the state flow.
     */
    private fun dispatchSelection(
        update: () -> LocationSelectionSnapshot,
    ): LocationSelectionSnapshot = synchronized(selectionDispatchLock) {
        update().also { snapshot ->
            collectionSelectionSink?.invoke(snapshot)
        }
    }

    /**
     * Phone GPS counterpart of dispatchSelection, with its own lock and sink.
     */
    private fun dispatchPhoneGps(
        update: () -> PhoneGpsAdapterSnapshot,
    ): PhoneGpsAdapterSnapshot = synchronized(phoneGpsDispatchLock) {
        update().also { snapshot -> phoneGpsSink?.invoke(snapshot) }
    }

    /**
     * Logs an RTK fix only when its fix type, selection state, reason or usage changed, or at
     * least one second of fix time has passed since the last log. rtkTraceCount tells how many
     * fixes that log stands for: with fixes every 0.2 s and no change, the fix at 0 logs
     * fixCount=1, the four up to 0.8 s are skipped, and the one at 1.0 s logs fixCount=5.
     */
    private fun traceRtkFix(snapshot: RtkFixSnapshot, selection: LocationSelectionSnapshot) {
        rtkTraceCount += 1
        val key = buildString {
            append(snapshot.fixType).append('|')
            append(selection.status.state).append('|')
            append(selection.status.reason).append('|')
            append(selection.currentSample?.usage)
        }
        // The one-second interval uses the fix's own elapsed-realtime stamp, not the current
        // clock.
        val now = snapshot.elapsedRealtimeNanos
        if (key == lastRtkTraceKey && now - lastRtkTraceAtNanos < 1_000_000_000L) return

        Log.i(
            LOG_TAG,
            "app instance=$traceInstance fixCount=$rtkTraceCount " +
                "epoch=${snapshot.sourceTime ?: "-"} " +
                "type=${snapshot.fixType} " +
                "correctionAge=${snapshot.ageOfCorrectionSec ?: "-"} " +
                "hAcc=${snapshot.hAcc ?: "-"} " +
                "hdop=${snapshot.hdop ?: "-"} " +
                "satellites=${snapshot.numSvUsed ?: "-"}/${snapshot.numSv ?: "-"} " +
                "selection=${selection.status.state} " +
                "reason=${selection.status.reason} " +
                "usage=${selection.currentSample?.usage ?: "-"} " +
                "epochs=${selection.status.confirmedEpochs}/${selection.status.requiredEpochs} " +
                "sequence=${selection.trackSampleSequence} " +
                "accepted=${selection.currentSample != null}",
        )
        // Reset after logging so the next count starts from the fix after this one.
        rtkTraceCount = 0
        lastRtkTraceAtNanos = now
        lastRtkTraceKey = key
    }

    private companion object {
        const val LOG_TAG = "CoachRtkTrace"

        /**
         * Preference file and key holding the saved RTK receiver address.
         */
        const val RTK_DEVICE_PREFERENCES = "coach_rtk_device"
        const val PREFERRED_RTK_ADDRESS = "preferred_address"

        /**
         * Preference file for the cached motion sensor profile; each capability flag has its own
         * key below.
         */
        const val PHONE_SENSOR_PROFILE_PREFERENCES = "coach_phone_motion_sensor_profile"
        const val PHONE_SENSOR_PROFILE_VERSION = "profile_version"
        const val PHONE_SENSOR_SCANNED_AT_MS = "scanned_at_ms"
        const val PHONE_SENSOR_ROTATION_VECTOR = "rotation_vector"
        const val PHONE_SENSOR_GAME_ROTATION_VECTOR = "game_rotation_vector"
        const val PHONE_SENSOR_GEOMAGNETIC_ROTATION_VECTOR = "geomagnetic_rotation_vector"
        const val PHONE_SENSOR_ACCELEROMETER = "accelerometer"
        const val PHONE_SENSOR_GYROSCOPE = "gyroscope"
        const val PHONE_SENSOR_MAGNETIC_FIELD = "magnetic_field"
        const val PHONE_SENSOR_GRAVITY = "gravity"
        const val PHONE_SENSOR_LINEAR_ACCELERATION = "linear_acceleration"

        /**
         * Fixed user-facing texts placed in the state's message field.
         */
        const val NEARBY_RTK_SCAN_EMPTY_MESSAGE =
            "未发现附近蓝牙设备，请确认 RTK 处于可发现或配对模式；Android 11 及以下还需开启系统定位"
        const val CORS_PROFILE_REQUIRED_MESSAGE = "请先在定位设置添加 CORS 账号"
        const val CORS_PROFILES_FAILED_MESSAGE = "CORS账号读取失败"
        const val CORS_PROFILE_SAVE_FAILED_MESSAGE = "CORS账号保存失败"
        const val CORS_PROFILE_IMPORTED_MESSAGE_PREFIX = "已导入并保存："
        const val CORS_PROFILE_IMPORT_FAILED_MESSAGE = "CORS账号导入失败"
        const val CORS_PROFILE_DELETE_FAILED_MESSAGE = "CORS账号删除失败"
        const val BLUETOOTH_PERMISSION_REQUIRED_MESSAGE = "请开启蓝牙连接权限"
        const val RTK_DEVICE_REQUIRED_MESSAGE = "请先配对 RTK 蓝牙设备"
    }
}
