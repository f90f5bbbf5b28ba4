/*
 * Connects Weex JavaScript calls to phone GNSS positioning, motion sensors, Bluetooth LE scanning,
 * an external RTK receiver and stored CORS correction profiles, and sends the results back as
 * JSON. JS methods start or stop each subsystem and answer through their JSCallback. Subsystem
 * callbacks build JSONObject payloads and pass them to emit, which appends each one to an optional
 * JSON-lines shadow log and then fires it as the global event "coachNativeLocation". Location and
 * status payloads also carry the location engine's satellite statistics and the most recent cached
 * sensor snapshot. The RTK manager is created lazily and shared with the CORS manager, which
 * receives its fixes and link states. start tears down the previous GNSS session before it opens a
 * new log and new sensors, and onActivityDestroy shuts down every subsystem.
 */
package cn.elrozo.coach.location

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.location.GnssClock
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssNavigationMessage
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.taobao.weex.annotation.JSMethod
import com.taobao.weex.bridge.JSCallback
import com.taobao.weex.common.WXModule

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.UUID

/**
 * Each JS-facing method first checks for a live Weex context where it needs one, and errors are
 * returned both to the caller and, for most subsystems, as events.
 */
class CoachNativeLocationModule : WXModule() {
    /**
     * Used only to move CORS state callbacks onto the main thread before they are emitted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Created once per module and reused across start/stop cycles; lastLocation and the satellite
     * statistics are read from it long after a fix arrives.
     */
    private val locationEngine = LocationEngine()
    /**
     * Collects navigation messages and solves positions for the shadow log; it is cleared on every
     * stopInternal so that data from an earlier session is not reused.
     */
    private val gpsShadowWls = GpsShadowWlsProcessor()
    /**
     * Non-null only while sensors are running; stopSensors stops it and drops it.
     */
    private var phoneMotionSensorMonitor: PhoneMotionSensorMonitor? = null
    /**
     * Most recent sensor snapshot as JSON, attached to location and status payloads. stopSensors
     * does not reset it, so the last snapshot keeps being attached after sensors stop.
     */
    private var lastSensorPayload: JSONObject? = null
    /**
     * Read by startSensors, so start must set it before calling startSensors.
     */
    private var sensorIntervalMs: Long = 200L
    /**
     * Set together with bluetoothScanCallback. A non-null callback is what the status payload
     * reports as bluetoothScanning.
     */
    private var bluetoothScanner: BluetoothLeScanner? = null
    private var bluetoothScanCallback: ScanCallback? = null
    /**
     * Created on first use by externalRtkManager(context), and dropped only in onActivityDestroy.
     */
    private var externalRtkManager: ExternalRtkManager? = null
    private var corsManager: CorsManager? = null
    /**
     * Non-null means the shadow log is open; shadowWlsPayload and writeShadowLog skip all work
     * while it is null.
     */
    private var shadowLogWriter: BufferedWriter? = null
    /**
     * Keeps the last log path even after the log is closed or fails to open, so payloads can still
     * report where it was.
     */
    private var shadowLogPath: String? = null
    /**
     * Holds the latest shadow log failure message; it is reset only when a new log is started.
     */
    private var shadowLogError: String? = null

    /**
     * Starts a GNSS session: it validates the context, stops the prior session, optionally opens a
     * shadow log and sensors, then starts the location engine with options parsed from JS.
     */
    @JSMethod(uiThread = true)
    fun start(options: JSONObject?, callback: JSCallback?) {
        val context = mWXSDKInstance?.context
        if (context == null) {
            callback?.invoke(errorPayload("NO_CONTEXT", "原生定位上下文不可用"))
            return
        }
        // getBoolean returns null for a missing key or null options, and null != false is true.
        // Sensors are therefore on unless enableSensors is explicitly false.
        val sensorsEnabled = options?.getBoolean("enableSensors") != false
        // Missing, zero or negative values fall back to 200. For example, sensorIntervalMs = -5
        // reads as -5, fails the > 0 test and becomes 200.
        sensorIntervalMs = options.positiveLong("sensorIntervalMs", 200L)
        // Stops the engine, clears the WLS state, stops the sensors and closes any open shadow
        // log. Both the log and the sensors must be started after this call, or it would close
        // them again.
        stopInternal()
        // getBooleanValue treats a missing key as false, so the log is opened only on an explicit
        // true.
        if (options?.getBooleanValue("enableShadowLog") == true) {
            startShadowLog(context, options.getString("shadowLogName"))
        }
        // Sensors start before the engine so the first location payloads can already carry a
        // sensor snapshot.
        if (sensorsEnabled) {
            startSensors(context)
        }
        // An intervalMs of 0 or missing becomes 1000. minDistanceM accepts 0, and only a negative
        // value falls back to the 0f default.
        val engineOptions = LocationEngineOptions(
            foregroundService = options?.getBooleanValue("foregroundService") == true,
            intervalMs = options.positiveLong("intervalMs", 1_000L),
            minDistanceM = options.positiveFloat("minDistanceM", 0f),
            allowNetwork = options?.getBooleanValue("allowNetwork") == true,
            rawMeasurements = options?.getBooleanValue("enableRawMeasurements") == true,
            navigationMessages = options?.getBooleanValue("enableNavigationMessages") == true
        )
        // Returns null on success or an error object. Engine callbacks turn each event into a
        // payload and send it through emit.
        val startError = locationEngine.start(
            context = context,
            options = engineOptions,
            callback = object : LocationEngine.Callback {
                override fun onLocation(location: Location) {
                    emit(locationPayload(location))
                }

                override fun onStatus(status: LocationEngineStatus) {
                    emit(statusPayload(status.message))
                }

                // emit also logs the raw payload. The WLS solution is written only to the shadow
                // log and is never sent to JS, and shadowWlsPayload returns null when no log is
                // open.
                override fun onRawMeasurements(event: GnssMeasurementsEvent) {
                    emit(rawMeasurementsPayload(event))
                    shadowWlsPayload(event)?.let(::writeShadowLog)
                }

                override fun onNavigationMessage(message: GnssNavigationMessage) {
                    val payload = navigationMessagePayload(message)
                    // Bytes are masked to unsigned values, so the byte -1 becomes 255. This is the
                    // same conversion navigationMessagePayload uses for JS.
                    gpsShadowWls.addNavigationMessage(
                        messageType = message.type,
                        svid = message.svid,
                        submessageId = message.submessageId,
                        status = message.status,
                        data = message.data.map { it.toInt() and 0xFF }.toIntArray()
                    )
                    emit(payload)
                }

                override fun onError(error: LocationEngineError) {
                    emit(errorPayload(error.code, error.message))
                }
            }
        )
        // Undoes the sensor start from above and reports the failure twice, to the caller and as
        // an error event.
        if (startError != null) {
            stopSensors()
            val errorPayload = errorPayload(startError.code, startError.message)
            callback?.invoke(errorPayload)
            emit(errorPayload)
            return
        }
        // Success is likewise reported both to the caller and as a status event.
        callback?.invoke(okPayload("Kotlin GPS已启动"))
        emit(statusPayload("Kotlin GPS已启动"))
    }

    /**
     * Stops only the GNSS session, WLS state, sensors and shadow log. Bluetooth scanning, RTK and
     * CORS keep running.
     */
    @JSMethod(uiThread = true)
    fun stop(callback: JSCallback?) {
        stopInternal()
        callback?.invoke(okPayload("Kotlin GPS已停止"))
    }

    /**
     * Answers from the engine's cached last fix without waiting for a new one.
     */
    @JSMethod(uiThread = true)
    fun getLast(callback: JSCallback?) {
        val last = locationEngine.lastLocation
        if (last == null) {
            callback?.invoke(errorPayload("NO_LOCATION", "GPS尚未获取到定位"))
        } else {
            callback?.invoke(locationPayload(last))
        }
    }

    /**
     * Builds a fresh status snapshot; the message text is fixed and the live fields come from the
     * engine and module state.
     */
    @JSMethod(uiThread = true)
    fun getStatus(callback: JSCallback?) {
        callback?.invoke(statusPayload("GPS状态"))
    }

    /**
     * Starts an unfiltered low-latency BLE scan. Each result becomes a "bluetooth" event and each
     * failure becomes an error event.
     */
    @JSMethod(uiThread = true)
    fun startBluetoothScan(options: JSONObject?, callback: JSCallback?) {
        val context = mWXSDKInstance?.context
        if (context == null) {
            callback?.invoke(errorPayload("NO_CONTEXT", "原生定位上下文不可用"))
            return
        }
        // On API 31+ this needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; on earlier versions it needs
        // fine location, as hasBluetoothScanPermission shows.
        if (!hasBluetoothScanPermission(context)) {
            val error = errorPayload("NO_BLUETOOTH_PERMISSION", "请开启蓝牙扫描权限和精确位置")
            callback?.invoke(error)
            emit(error)
            return
        }
        // A missing adapter and a switched-off adapter are reported with the same
        // BLUETOOTH_DISABLED code.
        val adapter = bluetoothAdapter(context)
        if (adapter == null || !adapter.isEnabled) {
            val error = errorPayload("BLUETOOTH_DISABLED", "请开启手机蓝牙")
            callback?.invoke(error)
            emit(error)
            return
        }
        // Can be null even when the adapter reports enabled, so it is checked separately.
        val scanner = adapter.bluetoothLeScanner
        if (scanner == null) {
            val error = errorPayload("BLUETOOTH_SCANNER_UNAVAILABLE", "蓝牙扫描服务不可用")
            callback?.invoke(error)
            emit(error)
            return
        }
        // Stops any earlier scan, so only one scan callback is ever registered.
        stopBluetoothInternal()
        // Batch results are expanded into one event per device, so JS sees the same shape for
        // single and batched results.
        val scanCallback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                emit(bluetoothPayload(result))
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                results.forEach { result -> emit(bluetoothPayload(result)) }
            }

            override fun onScanFailed(errorCode: Int) {
                emit(errorPayload("BLUETOOTH_SCAN_FAILED", "蓝牙扫描失败:$errorCode"))
            }
        }
        // The fields are stored before startScan so that the failure path below, and later stops,
        // can find the scanner and the callback.
        bluetoothScanner = scanner
        bluetoothScanCallback = scanCallback
        try {
            // A null filter list reports every advertiser in range.
            scanner.startScan(
                null,
                ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build(),
                scanCallback
            )
        } catch (_: SecurityException) {
            // Clears the fields so status no longer reports scanning; stopScan exceptions are
            // swallowed inside stopBluetoothInternal.
            stopBluetoothInternal()
            val error = errorPayload("NO_BLUETOOTH_PERMISSION", "请开启蓝牙扫描权限和精确位置")
            callback?.invoke(error)
            emit(error)
            return
        }
        callback?.invoke(okPayload("蓝牙扫描已启动"))
        emit(statusPayload("蓝牙扫描已启动"))
    }

    /**
     * Always answers ok, even when no scan was running.
     */
    @JSMethod(uiThread = true)
    fun stopBluetoothScan(callback: JSCallback?) {
        stopBluetoothInternal()
        callback?.invoke(okPayload("蓝牙扫描已停止"))
    }

    /**
     * Lists bonded devices through the RTK manager, creating that manager if needed.
     */
    @JSMethod(uiThread = true)
    fun getPairedBluetoothDevices(callback: JSCallback?) {
        val context = mWXSDKInstance?.context
        if (context == null) {
            callback?.invoke(errorPayload("NO_CONTEXT", "原生定位上下文不可用"))
            return
        }
        // Reading device names can throw SecurityException when the connect permission is missing.
        // The catch then answers for the whole list, so JS gets either every device or an error.
        try {
            val devices = externalRtkManager(context).pairedDevices().map { device ->
                JSONObject().apply {
                    put("name", device.name)
                    put("address", device.address)
                    put("bondState", device.bondState)
                }
            }
            callback?.invoke(
                JSONObject().apply {
                    put("type", "externalDevices")
                    put("ok", true)
                    put("devices", JSONArray().apply { devices.forEach { add(it) } })
                }
            )
        } catch (_: SecurityException) {
            // Only SecurityException is handled here; other exceptions are not caught.
            callback?.invoke(errorPayload("NO_BLUETOOTH_PERMISSION", "请开启蓝牙连接权限"))
        }
    }

    /**
     * Starts an RTK connection. Success here only means the attempt began, and progress arrives
     * later as externalLink events through onLinkState.
     */
    @JSMethod(uiThread = true)
    fun connectExternalRtk(options: JSONObject?, callback: JSCallback?) {
        val context = mWXSDKInstance?.context
        if (context == null) {
            callback?.invoke(errorPayload("NO_CONTEXT", "原生定位上下文不可用"))
            return
        }
        // A missing address becomes "", and checking it is left to the manager's connect.
        val address = options?.getString("address").orEmpty()
        val transport = options?.getString("transport") ?: "spp"
        // A blank or missing uuid gives ExternalRtkManager.SPP_UUID, while a malformed one gives
        // null and is rejected here.
        val uuid = parseUuid(options?.getString("uuid"))
        if (uuid == null) {
            callback?.invoke(errorPayload("RTK_INVALID_UUID", "RTK SPP UUID 无效"))
            return
        }
        // A connect error goes to the caller and is also emitted as an externalLink payload with
        // ok=false.
        val error = externalRtkManager(context).connect(address, transport, uuid)
        if (error != null) {
            callback?.invoke(errorPayload(error.code, error.message))
            emit(externalErrorPayload(error))
            return
        }
        callback?.invoke(okPayload("RTK 连接中"))
    }

    /**
     * Safe to call before any connect, because it does nothing when the manager was never created
     * and still answers ok.
     */
    @JSMethod(uiThread = true)
    fun disconnectExternalRtk(callback: JSCallback?) {
        externalRtkManager?.disconnect()
        callback?.invoke(okPayload("RTK 已断开"))
    }

    /**
     * Declared with uiThread = false, unlike the other methods, so the decode and the write do not
     * run on the UI thread.
     */
    @JSMethod(uiThread = false)
    fun writeExternalRtk(options: JSONObject?, callback: JSCallback?) {
        val context = mWXSDKInstance?.context
        if (context == null) {
            callback?.invoke(errorPayload("NO_CONTEXT", "原生定位上下文不可用"))
            return
        }
        // Data arrives as base64 text because the JS bridge passes JSON values.
        val encoded = options?.getString("base64")
        if (encoded.isNullOrBlank()) {
            callback?.invoke(errorPayload("RTK_DATA_REQUIRED", "请提供 base64 编码的 RTK 数据"))
            return
        }
        // Base64.decode throws IllegalArgumentException on malformed input, such as bad padding,
        // which is mapped to RTK_INVALID_DATA.
        val bytes = try {
            Base64.decode(encoded, Base64.DEFAULT)
        } catch (_: IllegalArgumentException) {
            callback?.invoke(errorPayload("RTK_INVALID_DATA", "RTK 数据不是有效的 base64"))
            return
        }
        val manager = externalRtkManager(context)
        // Returns null on success, or an error that is both returned and emitted.
        val error = manager.write(bytes)
        if (error != null) {
            callback?.invoke(errorPayload(error.code, error.message))
            emit(externalErrorPayload(error))
            return
        }
        // bytesWritten is the decoded byte count, which is smaller than the length of the base64
        // text.
        callback?.invoke(okPayload("RTK 数据已写入").apply { put("bytesWritten", bytes.size) })
    }

    /**
     * Does not create a manager; with none present it reports a default RtkLinkState.
     */
    @JSMethod(uiThread = true)
    fun getExternalRtkState(callback: JSCallback?) {
        callback?.invoke(externalLinkPayload(externalRtkManager?.state() ?: RtkLinkState()))
    }

    /**
     * Every CORS method goes through corsManagerOrError, which creates the CORS manager, and with
     * it the RTK manager, on first use.
     */
    @JSMethod(uiThread = true)
    fun getCorsProfiles(callback: JSCallback?) {
        val manager = corsManagerOrError(callback) ?: return
        try {
            // corsProfilePayload leaves the password out, so listing profiles never returns stored
            // passwords.
            val profiles = JSONArray().apply { manager.profiles().forEach { add(corsProfilePayload(it)) } }
            callback?.invoke(
                JSONObject().apply {
                    put("type", "corsProfiles")
                    put("ok", true)
                    put("selectedProfileId", manager.selectedProfileId())
                    put("profiles", profiles)
                }
            )
        } catch (error: Exception) {
            callback?.invoke(corsErrorPayload("CORS_STORAGE_ERROR", "读取 CORS 账号失败:${error.message}"))
        }
    }

    /**
     * Creates or updates a profile. A field given in options overrides the stored value (an empty
     * string too), an absent field keeps the stored value, and a new profile gets defaults.
     */
    @JSMethod(uiThread = true)
    fun saveCorsProfile(options: JSONObject?, callback: JSCallback?) {
        val manager = corsManagerOrError(callback) ?: return
        if (options == null) {
            callback?.invoke(corsErrorPayload("CORS_PROFILE_REQUIRED", "请提供 CORS 账号参数"))
            return
        }
        try {
            // A blank id counts as missing, which means "create new".
            val targetId = options.getString("id")?.takeIf { it.isNotBlank() }
            val id = targetId ?: UUID.randomUUID().toString()
            val existing = manager.profiles().firstOrNull { it.id == id }
            // An explicit id must match an existing profile. Updates never create profiles under a
            // caller-chosen id.
            if (targetId != null && existing == null) {
                callback?.invoke(corsErrorPayload("CORS_PROFILE_NOT_FOUND", "要修改的 CORS 账号不存在"))
                return
            }
            // The name is trimmed, and a blank name gets a generated one. The mountpoint loses
            // leading slashes, so "/ABC" is stored as "ABC".
            val profile = CorsProfile(
                id = id,
                name = options.optionString("name", existing?.name).trim().ifBlank { nextCorsProfileName(manager.profiles()) },
                host = options.optionString("host", existing?.host).trim(),
                port = when {
                    // getIntValue is used when the key is present; otherwise the stored port is
                    // kept, and 2101 is the default for new profiles.
                    options.containsKey("port") -> options.getIntValue("port")
                    existing != null -> existing.port
                    else -> 2101
                },
                mountpoint = options.optionString("mountpoint", existing?.mountpoint).trimStart('/'),
                username = options.optionString("username", existing?.username),
                password = if (options.containsKey("password")) {
                    // A present password key replaces the stored password, and null becomes "". An
                    // absent key keeps it, so clients can edit other fields without resending the
                    // password.
                    options.getString("password").orEmpty()
                } else {
                    existing?.password.orEmpty()
                },
                useTls = options.getBoolean("useTls") ?: existing?.useTls ?: false,
                sendGga = options.getBoolean("sendGga") ?: existing?.sendGga ?: true
            )
            // Validation runs on the merged profile before anything is stored, so a rejected
            // update leaves the stored profile unchanged.
            val validationError = manager.validateProfile(profile)
            if (validationError != null) {
                callback?.invoke(corsErrorPayload(validationError.code, validationError.message))
                return
            }
            // The response uses the profile returned by save, and reports its id as the selected
            // profile.
            val saved = manager.save(profile)
            callback?.invoke(
                JSONObject().apply {
                    put("type", "corsProfile")
                    put("ok", true)
                    put("profile", corsProfilePayload(saved))
                    put("selectedProfileId", saved.id)
                }
            )
        } catch (error: Exception) {
            callback?.invoke(corsErrorPayload("CORS_STORAGE_ERROR", "保存 CORS 账号失败:${error.message}"))
        }
    }

    /**
     * The id must be non-blank; the manager's select returns an error for unknown ids.
     */
    @JSMethod(uiThread = true)
    fun selectCorsProfile(options: JSONObject?, callback: JSCallback?) {
        val manager = corsManagerOrError(callback) ?: return
        val id = options?.getString("id")
        if (id.isNullOrBlank()) {
            callback?.invoke(corsErrorPayload("CORS_PROFILE_REQUIRED", "请提供 CORS 账号 id"))
            return
        }
        try {
            // Exceptions from storage are mapped to CORS_STORAGE_ERROR, and errors returned by
            // select keep their own code.
            val error = manager.select(id)
            if (error != null) {
                callback?.invoke(corsErrorPayload(error.code, error.message))
            } else {
                callback?.invoke(JSONObject().apply { put("type", "corsProfile"); put("ok", true); put("selectedProfileId", id) })
            }
        } catch (error: Exception) {
            callback?.invoke(corsErrorPayload("CORS_STORAGE_ERROR", "切换 CORS 账号失败:${error.message}"))
        }
    }

    /**
     * delete returns false for unknown ids, which is reported as CORS_PROFILE_NOT_FOUND.
     */
    @JSMethod(uiThread = true)
    fun deleteCorsProfile(options: JSONObject?, callback: JSCallback?) {
        val manager = corsManagerOrError(callback) ?: return
        val id = options?.getString("id")
        if (id.isNullOrBlank()) {
            callback?.invoke(corsErrorPayload("CORS_PROFILE_REQUIRED", "请提供 CORS 账号 id"))
            return
        }
        try {
            if (!manager.delete(id)) {
                callback?.invoke(corsErrorPayload("CORS_PROFILE_NOT_FOUND", "CORS 账号不存在"))
            } else {
                callback?.invoke(JSONObject().apply {
                    put("type", "corsProfile")
                    put("ok", true)
                    put("deletedProfileId", id)
                    // Read after the delete, so it shows the manager's selection once the profile
                    // is gone.
                    put("selectedProfileId", manager.selectedProfileId())
                })
            }
        } catch (error: Exception) {
            callback?.invoke(corsErrorPayload("CORS_STORAGE_ERROR", "删除 CORS 账号失败:${error.message}"))
        }
    }

    /**
     * Asks the manager to connect; link progress arrives later as corsLink events posted to the
     * main thread.
     */
    @JSMethod(uiThread = true)
    fun connectCors(options: JSONObject?, callback: JSCallback?) {
        val manager = corsManagerOrError(callback) ?: return
        try {
            // A blank or missing id is passed as null, leaving the choice of profile to the
            // manager.
            val profileId = options?.getString("id")?.takeIf { it.isNotBlank() }
            val error = manager.connect(profileId)
            if (error != null) {
                callback?.invoke(corsErrorPayload(error.code, error.message))
            } else {
                // The state included here is a snapshot taken right after the request, so it
                // usually shows a connection still in progress.
                callback?.invoke(JSONObject().apply { put("type", "corsLink"); put("ok", true); put("message", "CORS 连接中"); put("state", corsLinkPayload(manager.state())) })
            }
        } catch (error: Exception) {
            callback?.invoke(corsErrorPayload("CORS_CONNECT_FAILED", "CORS 连接失败:${error.message}"))
        }
    }

    /**
     * Uses the field directly, so it never creates a manager; with none present it reports a
     * default CorsLinkState.
     */
    @JSMethod(uiThread = true)
    fun disconnectCors(callback: JSCallback?) {
        corsManager?.disconnect()
        callback?.invoke(JSONObject().apply { put("type", "corsLink"); put("ok", true); put("message", "CORS 已断开"); put("state", corsLinkPayload(corsManager?.state() ?: CorsLinkState())) })
    }

    @JSMethod(uiThread = true)
    fun getCorsState(callback: JSCallback?) {
        callback?.invoke(corsLinkPayload(corsManager?.state() ?: CorsLinkState()))
    }

    /**
     * Shuts down every subsystem, which stop does not. The manager fields are set to null so the
     * next use builds fresh instances.
     */
    override fun onActivityDestroy() {
        stopInternal()
        stopBluetoothInternal()
        // The CORS manager was built around the RTK manager, so it is disconnected before the RTK
        // link.
        corsManager?.disconnect()
        corsManager = null
        externalRtkManager?.disconnect()
        externalRtkManager = null
        super.onActivityDestroy()
    }

    /**
     * Shared teardown for start, stop and onActivityDestroy. It leaves Bluetooth, RTK and CORS
     * running.
     */
    private fun stopInternal() {
        locationEngine.stop()
        gpsShadowWls.clear()
        stopSensors()
        stopShadowLog()
    }

    /**
     * Restarts the monitor with the current sensorIntervalMs. Each snapshot is cached and then
     * emitted as a "sensor" event.
     */
    private fun startSensors(context: Context) {
        stopSensors()
        // The payload is cached before the emit, so a location payload built later includes this
        // snapshot.
        phoneMotionSensorMonitor = PhoneMotionSensorMonitor(
            context = context,
            intervalMs = sensorIntervalMs,
            onSnapshot = { snapshot ->
                lastSensorPayload = sensorPayload(snapshot)
                emit(JSONObject().apply {
                    put("type", "sensor")
                    put("ok", true)
                    put("sensor", lastSensorPayload)
                })
            },
            onAccuracyChanged = { _, _ -> emit(statusPayload("传感器精度变化")) }
        ).also { it.start() }
    }

    /**
     * Leaves lastSensorPayload in place.
     */
    private fun stopSensors() {
        phoneMotionSensorMonitor?.stop()
        phoneMotionSensorMonitor = null
    }

    /**
     * Swallows stopScan exceptions so that teardown always completes and both fields are always
     * cleared.
     */
    private fun stopBluetoothInternal() {
        val scanner = bluetoothScanner
        val callback = bluetoothScanCallback
        // Both fields must be present, because stopScan needs the exact callback instance that was
        // registered.
        if (scanner != null && callback != null) {
            try {
                scanner.stopScan(callback)
            } catch (_: SecurityException) {
            } catch (_: IllegalStateException) {
            }
        }
        bluetoothScanner = null
        bluetoothScanCallback = null
    }

    /**
     * The permission set depends on the API level: Bluetooth runtime permissions from Android 12
     * (S), fine location before that.
     */
    private fun hasBluetoothScanPermission(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LocationPermissionChecker.hasPermission(context, Manifest.permission.BLUETOOTH_SCAN) &&
                LocationPermissionChecker.hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            LocationPermissionChecker.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * Prefers the system BluetoothManager and falls back to the default adapter when the service
     * is missing.
     */
    private fun bluetoothAdapter(context: Context): BluetoothAdapter? {
        val manager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter ?: BluetoothAdapter.getDefaultAdapter()
    }

    /**
     * Converts one scan result into a "bluetooth" event, with device details that stay readable
     * even without the connect permission.
     */
    private fun bluetoothPayload(result: ScanResult): JSONObject {
        val device = result.device
        return JSONObject().apply {
            put("type", "bluetooth")
            put("ok", true)
            put("event", "scanResult")
            put("rssi", result.rssi)
            put("timestampNanos", result.timestampNanos)
            put("device", JSONObject().apply {
                put("address", device.address)
                put("name", safeDeviceName(device))
                // -1 marks a bond state that could not be read because of missing permission.
                put("bondState", try { device.bondState } catch (_: SecurityException) { -1 })
            })
        }
    }

    /**
     * Lazily creates the single RTK manager on the application context and routes its callbacks
     * into emit.
     */
    private fun externalRtkManager(context: Context): ExternalRtkManager =
        externalRtkManager ?: ExternalRtkManager(
            context.applicationContext,
            object : ExternalRtkManager.Callback {
                override fun onFix(snapshot: RtkFixSnapshot) {
                    // The CORS manager gets each fix before JS does, and is skipped when no CORS
                    // manager exists yet.
                    corsManager?.updatePosition(snapshot)
                    emit(externalLocationPayload(snapshot))
                }

                override fun onSatellites(satellites: List<RtkSatelliteInfo>) {
                    emit(externalSatellitesPayload(satellites))
                }

                override fun onLinkState(state: RtkLinkState) {
                    // CORS is told about RTK link changes so it can react to them before the JS
                    // event goes out.
                    corsManager?.onRtkLinkState(state)
                    emit(externalLinkPayload(state))
                }

                override fun onError(error: RtkManagerError) {
                    emit(externalErrorPayload(error))
                }
            }
        ).also { externalRtkManager = it }

    /**
     * Lazily creates the CORS manager; creating it also creates the RTK manager it depends on.
     */
    private fun corsManager(context: Context): CorsManager =
        corsManager ?: CorsManager(
            context = context.applicationContext,
            rtkManager = externalRtkManager(context),
            callback = { state -> mainHandler.post { emit(corsLinkPayload(state)) } }
        ).also { corsManager = it }

    /**
     * Returns null after reporting NO_CONTEXT, so callers can write `?: return`.
     */
    private fun corsManagerOrError(callback: JSCallback?): CorsManager? {
        val context = mWXSDKInstance?.context
        if (context == null) {
            callback?.invoke(corsErrorPayload("NO_CONTEXT", "原生定位上下文不可用"))
            return null
        }
        return corsManager(context)
    }

    /**
     * Tells an absent key apart from an empty one. A present key, even an explicit null, yields
     * its value or ""; only an absent key uses the fallback.
     */
    private fun JSONObject.optionString(key: String, fallback: String?): String =
        when {
            containsKey(key) -> getString(key).orEmpty()
            fallback != null -> fallback
            else -> ""
        }

    /**
     * Picks the smallest unused numbered name. With "CORS账号1" and "CORS账号3" taken, 1 is skipped
     * and "CORS账号2" is returned.
     */
    private fun nextCorsProfileName(profiles: List<CorsProfile>): String {
        val names = profiles.map { it.name }.toSet()
        var index = 1
        while (names.contains("CORS账号$index")) index += 1
        return "CORS账号$index"
    }

    private fun parseUuid(value: String?): UUID? {
        // A blank value means the default SPP UUID. Only malformed text returns null.
        if (value.isNullOrBlank()) return ExternalRtkManager.SPP_UUID
        return try {
            UUID.fromString(value)
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    /**
     * Shapes an RTK fix like a phone location event with provider "external", so JS can handle
     * both sources the same way.
     */
    private fun externalLocationPayload(snapshot: RtkFixSnapshot): JSONObject =
        JSONObject().apply {
            put("type", "location")
            put("ok", true)
            put("provider", "external")
            put("coord_sys", "wgs84")
            put("latitude", snapshot.latitude)
            put("longitude", snapshot.longitude)
            put("lat", snapshot.latitude)
            put("lng", snapshot.longitude)
            // accuracy, like the other optional metrics, is set only when the receiver reported
            // it.
            snapshot.hAcc?.let { put("accuracy", it.toDouble()) }
            snapshot.altitude?.let { put("altitude", it.toDouble()) }
            // A missing speed or heading is sent as 0.0 rather than left out.
            put("speed", snapshot.speedMetersPerSecond?.toDouble() ?: 0.0)
            put("heading", snapshot.headingDegrees?.toDouble() ?: 0.0)
            put("bearing", snapshot.headingDegrees?.toDouble() ?: 0.0)
            // Both timestamps come from the phone's wall clock at build time, from two separate
            // clock calls.
            put("timestamp", System.currentTimeMillis())
            put("gps_time", System.currentTimeMillis())
            put("elapsedRealtimeNanos", snapshot.elapsedRealtimeNanos)
            put("fixType", snapshot.fixType.name)
            snapshot.ageOfCorrectionSec?.let { put("ageOfCorrection", it.toDouble()) }
            // The same age is sent under two keys.
            snapshot.ageOfCorrectionSec?.let { put("ageOfCorrectionSec", it.toDouble()) }
            snapshot.hdop?.let { put("hdop", it.toDouble()) }
            snapshot.vdop?.let { put("vdop", it.toDouble()) }
            snapshot.pdop?.let { put("pdop", it.toDouble()) }
            snapshot.hAcc?.let { put("hAcc", it.toDouble()) }
            snapshot.vAcc?.let { put("vAcc", it.toDouble()) }
            snapshot.numSv?.let { put("numSv", it) }
            snapshot.numSvUsed?.let { put("numSvUsed", it) }
            snapshot.sourceTime?.let { put("sourceTime", it) }
        }

    /**
     * Lists the receiver's satellites; optional angles and SNR are left out when null.
     */
    private fun externalSatellitesPayload(satellites: List<RtkSatelliteInfo>): JSONObject =
        JSONObject().apply {
            put("type", "externalSatellites")
            put("ok", true)
            put("satellites", JSONArray().apply {
                satellites.forEach { satellite ->
                    add(JSONObject().apply {
                        put("prn", satellite.prn)
                        put("constellation", satellite.constellation)
                        satellite.elevation?.let { put("elevation", it.toDouble()) }
                        satellite.azimuth?.let { put("azimuth", it.toDouble()) }
                        satellite.snr?.let { put("snr", it.toDouble()) }
                        put("usedInFix", satellite.usedInFix)
                    })
                }
            })
        }

    /**
     * ok is true exactly when the link state has no lastError.
     */
    private fun externalLinkPayload(state: RtkLinkState): JSONObject =
        JSONObject().apply {
            put("type", "externalLink")
            put("ok", state.lastError == null)
            put("connectionState", state.connectionState)
            put("transport", state.transport)
            put("deviceName", state.deviceName)
            put("deviceAddress", state.deviceAddress)
            put("receiverModel", state.receiverModel)
            put("firmwareVersion", state.firmwareVersion)
            put("authorization", state.authorization)
            put("productSerialNumber", state.productSerialNumber)
            put("boardId", state.boardId)
            put("firmwareCompileDate", state.firmwareCompileDate)
            put("receiverMode", state.receiverMode)
            state.connectedAt?.let { put("connectedAt", it) }
            put("bytesRead", state.bytesRead)
            // dataBytes carries the same value as bytesRead.
            put("dataBytes", state.bytesRead)
            put("bytesWritten", state.bytesWritten)
            put("lastError", state.lastError)
        }

    /**
     * Always reports connectionState "disconnected", whatever the link's actual state.
     */
    private fun externalErrorPayload(error: RtkManagerError): JSONObject =
        JSONObject().apply {
            put("type", "externalLink")
            put("ok", false)
            put("connectionState", "disconnected")
            put("code", error.code)
            put("message", error.message)
            put("lastError", error.message)
        }

    /**
     * hasPassword shows whether a password is stored without returning it.
     */
    private fun corsProfilePayload(profile: CorsProfile): JSONObject =
        JSONObject().apply {
            put("id", profile.id)
            put("name", profile.name)
            put("host", profile.host)
            put("port", profile.port)
            put("mountpoint", profile.mountpoint)
            put("username", profile.username)
            put("useTls", profile.useTls)
            put("sendGga", profile.sendGga)
            put("hasPassword", profile.password.isNotEmpty())
        }

    /**
     * transport and format are fixed strings and are not read from the state.
     */
    private fun corsLinkPayload(state: CorsLinkState): JSONObject =
        JSONObject().apply {
            put("type", "corsLink")
            put("ok", state.lastError == null)
            put("connectionState", state.connectionState)
            put("profileId", state.profileId)
            put("profileName", state.profileName)
            state.connectedAt?.let { put("connectedAt", it) }
            put("bytesReceived", state.bytesReceived)
            put("bytesForwarded", state.bytesForwarded)
            put("framesForwarded", state.framesForwarded)
            put("invalidFrames", state.invalidFrames)
            put("lastError", state.lastError)
            put("transport", "ntrip")
            put("format", "rtcm3")
        }

    /**
     * Uses type "corsError", separate from the GNSS "error" type, so JS can route the two apart.
     */
    private fun corsErrorPayload(code: String, message: String?): JSONObject =
        JSONObject().apply {
            put("type", "corsError")
            put("ok", false)
            put("code", code)
            put("message", message)
        }

    /**
     * Returns null instead of throwing when the name cannot be read because of missing permission.
     */
    private fun safeDeviceName(device: BluetoothDevice): String? =
        try {
            device.name
        } catch (_: SecurityException) {
            null
        }

    /**
     * getLongValue gives 0 for a missing key, so missing, zero and negative values all use
     * defaultValue.
     */
    private fun JSONObject?.positiveLong(key: String, defaultValue: Long): Long =
        this?.getLongValue(key)?.takeIf { it > 0 } ?: defaultValue

    /**
     * Accepts zero, unlike positiveLong; only a negative value uses defaultValue.
     */
    private fun JSONObject?.positiveFloat(key: String, defaultValue: Float): Float =
        this?.getFloatValue(key)?.takeIf { it >= 0f } ?: defaultValue

    /**
     * Combines one platform fix with the engine's current satellite statistics and the cached
     * sensor snapshot. The statistics are read at build time and are not stored with the fix.
     */
    private fun locationPayload(location: Location): JSONObject =
        JSONObject().apply {
            put("type", "location")
            put("ok", true)
            put("provider", location.provider ?: "gps")
            // Android 官方 GNSS 定位链路返回 WGS84，不在原生层混入坐标偏移
            put("coord_sys", "wgs84")
            put("latitude", location.latitude)
            put("longitude", location.longitude)
            put("lat", location.latitude)
            put("lng", location.longitude)
            put("accuracy", location.accuracy)
            put("altitude", location.altitude)
            // Speed and heading become 0 when the fix lacks them; the accuracy fields below are
            // left out instead.
            put("speed", if (location.hasSpeed()) location.speed else 0f)
            put("heading", if (location.hasBearing()) location.bearing else 0f)
            put("bearing", if (location.hasBearing()) location.bearing else 0f)
            put("timestamp", location.time)
            put("gps_time", location.time)
            put("elapsedRealtimeNanos", location.elapsedRealtimeNanos)
            put("mock", isMockLocation(location))
            put("foregroundService", locationEngine.foregroundServiceActive)
            // Read from the engine's current counters at the time the payload is built.
            put("usedInFix", locationEngine.usedSatellites)
            locationEngine.top4Cn0DbHz?.let { put("top4Cn0", it.toFloat()) }
            locationEngine.meanCn0DbHz?.let { put("meanCn0", it.toFloat()) }
            locationEngine.maxCn0DbHz?.let { put("maxCn0", it.toFloat()) }
            // Present only once a sensor snapshot has been cached.
            lastSensorPayload?.let { put("sensor", it) }
            if (location.hasVerticalAccuracy()) put("verticalAccuracy", location.verticalAccuracyMeters)
            if (location.hasSpeedAccuracy()) put("speedAccuracy", location.speedAccuracyMetersPerSecond)
            if (location.hasBearingAccuracy()) put("bearingAccuracy", location.bearingAccuracyDegrees)
            put("satellites", satellitesPayload())
        }

    /**
     * Merges the engine's status with this module's Bluetooth and shadow-log state.
     */
    private fun statusPayload(message: String): JSONObject {
        // A null context is passed through unchanged when the Weex instance is gone.
        val status = locationEngine.status(message, mWXSDKInstance?.context)
        return JSONObject().apply {
            put("type", "status")
            put("ok", true)
            put("message", status.message)
            put("provider", status.provider)
            put("providerEnabled", status.providerEnabled)
            put("networkProviderEnabled", status.networkProviderEnabled)
            put("foregroundService", status.foregroundService)
            put("backgroundPermission", status.backgroundPermission)
            // Derived from the stored scan callback rather than from the scanner.
            put("bluetoothScanning", bluetoothScanCallback != null)
            put("shadowLogPath", shadowLogPath)
            put("shadowLogError", shadowLogError)
            put("usedInFix", status.usedSatellites)
            status.top4Cn0DbHz?.let { put("top4Cn0", it.toFloat()) }
            status.meanCn0DbHz?.let { put("meanCn0", it.toFloat()) }
            status.maxCn0DbHz?.let { put("maxCn0", it.toFloat()) }
            put("satellites", satellitesPayload())
            lastSensorPayload?.let { put("sensor", it) }
        }
    }

    /**
     * Carries the shadow log fields so JS can see a log open failure on the start reply.
     */
    private fun okPayload(message: String): JSONObject =
        JSONObject().apply {
            put("type", "status")
            put("ok", true)
            put("message", message)
            put("shadowLogPath", shadowLogPath)
            put("shadowLogError", shadowLogError)
        }

    /**
     * Includes the satellite summary, so a failure report still shows the signal conditions at the
     * time.
     */
    private fun errorPayload(code: String, message: String?): JSONObject =
        JSONObject().apply {
            put("type", "error")
            put("ok", false)
            put("code", code)
            put("message", message)
            put("provider", "gps")
            put("shadowLogPath", shadowLogPath)
            put("shadowLogError", shadowLogError)
            put("satellites", satellitesPayload())
        }

    /**
     * The C/N0 statistics are left out while the engine has none.
     */
    private fun satellitesPayload(): JSONObject =
        JSONObject().apply {
            put("visible", locationEngine.visibleSatellites)
            put("usedInFix", locationEngine.usedSatellites)
            locationEngine.top4Cn0DbHz?.let { put("top4Cn0", it.toFloat()) }
            locationEngine.meanCn0DbHz?.let { put("meanCn0", it.toFloat()) }
            locationEngine.maxCn0DbHz?.let { put("maxCn0", it.toFloat()) }
        }

    /**
     * Missing angles are sent as 0f, and azimuth and heading carry the same value.
     */
    private fun sensorPayload(snapshot: PhoneMotionSensorSnapshot): JSONObject =
        JSONObject().apply {
            put("timestamp", snapshot.timestampMs)
            put("timestampNanos", snapshot.elapsedRealtimeNanos)
            put("hasOrientation", snapshot.hasOrientation)
            put("hasRotationVector", snapshot.usesRotationVector)
            put("azimuth", snapshot.deviceTopAzimuthDegrees?.toFloat() ?: 0f)
            put("pitch", snapshot.pitchDegrees?.toFloat() ?: 0f)
            put("roll", snapshot.rollDegrees?.toFloat() ?: 0f)
            put("heading", snapshot.deviceTopAzimuthDegrees?.toFloat() ?: 0f)
            put("accelerometer", axisPayload(snapshot.accelerometer))
            put("magnetometer", axisPayload(snapshot.magneticField))
            put("gyroscope", axisPayload(snapshot.gyroscope))
        }

    /**
     * Wraps one measurements event with its clock; count equals the number of measurements.
     */
    private fun rawMeasurementsPayload(event: GnssMeasurementsEvent): JSONObject =
        JSONObject().apply {
            put("type", "gnssRaw")
            put("ok", true)
            put("timestamp", System.currentTimeMillis())
            put("clock", clockPayload(event.clock))
            val measurements = JSONArray()
            event.measurements.forEach { measurements.add(measurementPayload(it)) }
            put("measurements", measurements)
            // measurements.size is read after every measurement has been added.
            put("count", measurements.size)
        }

    /**
     * Optional clock fields are added only when the platform marks them as present.
     */
    private fun clockPayload(clock: GnssClock): JSONObject =
        JSONObject().apply {
            put("timeNanos", clock.timeNanos)
            put("hardwareClockDiscontinuityCount", clock.hardwareClockDiscontinuityCount)
            if (clock.hasFullBiasNanos()) put("fullBiasNanos", clock.fullBiasNanos)
            if (clock.hasBiasNanos()) put("biasNanos", clock.biasNanos)
            if (clock.hasBiasUncertaintyNanos()) put("biasUncertaintyNanos", clock.biasUncertaintyNanos)
            if (clock.hasDriftNanosPerSecond()) put("driftNanosPerSecond", clock.driftNanosPerSecond)
            if (clock.hasDriftUncertaintyNanosPerSecond()) put("driftUncertaintyNanosPerSecond", clock.driftUncertaintyNanosPerSecond)
            if (clock.hasLeapSecond()) put("leapSecond", clock.leapSecond)
            // The uncertainty is nested inside this check because it is meaningful only alongside
            // elapsedRealtimeNanos.
            if (clock.hasElapsedRealtimeNanos()) {
                put("elapsedRealtimeNanos", clock.elapsedRealtimeNanos)
                if (clock.hasElapsedRealtimeUncertaintyNanos()) {
                    put("elapsedRealtimeUncertaintyNanos", clock.elapsedRealtimeUncertaintyNanos)
                }
            }
        }

    /**
     * Copies the measurement fields as they are; optional ones are guarded by their has* checks.
     */
    private fun measurementPayload(measurement: GnssMeasurement): JSONObject =
        JSONObject().apply {
            put("svid", measurement.svid)
            put("constellationType", measurement.constellationType)
            put("timeOffsetNanos", measurement.timeOffsetNanos)
            put("state", measurement.state)
            put("receivedSvTimeNanos", measurement.receivedSvTimeNanos)
            put("receivedSvTimeUncertaintyNanos", measurement.receivedSvTimeUncertaintyNanos)
            put("cn0DbHz", measurement.cn0DbHz)
            put("pseudorangeRateMetersPerSecond", measurement.pseudorangeRateMetersPerSecond)
            put("pseudorangeRateUncertaintyMetersPerSecond", measurement.pseudorangeRateUncertaintyMetersPerSecond)
            put("accumulatedDeltaRangeState", measurement.accumulatedDeltaRangeState)
            put("accumulatedDeltaRangeMeters", measurement.accumulatedDeltaRangeMeters)
            put("accumulatedDeltaRangeUncertaintyMeters", measurement.accumulatedDeltaRangeUncertaintyMeters)
            put("multipathIndicator", measurement.multipathIndicator)
            if (measurement.hasCarrierFrequencyHz()) put("carrierFrequencyHz", measurement.carrierFrequencyHz)
            if (measurement.hasSnrInDb()) put("snrInDb", measurement.snrInDb)
            // hasBasebandCn0DbHz exists only from API 30 (R), so the version check must come
            // first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && measurement.hasBasebandCn0DbHz()) {
                put("basebandCn0DbHz", measurement.basebandCn0DbHz)
            }
        }

    /**
     * Sends a navigation message with its raw bytes as unsigned integers.
     */
    private fun navigationMessagePayload(message: GnssNavigationMessage): JSONObject =
        JSONObject().apply {
            put("type", "gnssNav")
            put("ok", true)
            put("timestamp", System.currentTimeMillis())
            put("messageType", message.type)
            put("svid", message.svid)
            put("messageId", message.messageId)
            put("submessageId", message.submessageId)
            put("status", message.status)
            put("dataLength", message.data.size)
            // Masking with 0xFF turns signed bytes into values from 0 to 255.
            put("data", JSONArray().apply { message.data.forEach { add(it.toInt() and 0xFF) } })
        }

    /**
     * Runs the shadow WLS solve for one measurements event and shapes the result for the log.
     */
    private fun shadowWlsPayload(event: GnssMeasurementsEvent): JSONObject? {
        // Returns early, without solving, when no log is open, because the result would only be
        // written there.
        if (shadowLogWriter == null) return null
        val location = locationEngine.lastLocation
        // The last platform fix, converted to ECEF, serves as the approximate receiver position.
        // It is null before the first fix, and a missing altitude counts as 0.
        val approximateEcef = location?.let {
            gpsShadowLlaToEcef(
                latitude = it.latitude,
                longitude = it.longitude,
                altitude = if (it.hasAltitude()) it.altitude else 0.0
            )
        }
        // A missing full bias is passed as null, while a missing bias is passed as 0.0.
        val solution = gpsShadowWls.solve(
            timestamp = System.currentTimeMillis(),
            clock = GpsShadowClock(
                timeNanos = event.clock.timeNanos,
                fullBiasNanos = if (event.clock.hasFullBiasNanos()) event.clock.fullBiasNanos else null,
                biasNanos = if (event.clock.hasBiasNanos()) event.clock.biasNanos else 0.0
            ),
            measurements = event.measurements.map {
                // Each measurement carries the event-level clock discontinuity count.
                shadowMeasurement(it, event.clock.hardwareClockDiscontinuityCount)
            },
            approxReceiverEcefMeters = approximateEcef
        )
        return JSONObject().apply {
            put("type", "wlsSolution")
            // ok is true only when the solver status is exactly "SOLVED".
            put("ok", solution.status == "SOLVED")
            put("timestamp", solution.timestamp)
            put("status", solution.status)
            put("usableMeasurementCount", solution.usableMeasurementCount)
            put("iterations", solution.iterations)
            solution.receiverEcefMeters?.let { put("receiverEcefMeters", doubleArrayPayload(it)) }
            solution.receiverClockBiasMeters?.let { put("receiverClockBiasMeters", it) }
            solution.latitude?.let { put("latitude", it) }
            solution.longitude?.let { put("longitude", it) }
            solution.altitude?.let { put("altitude", it) }
            solution.residualRmsMeters?.let { put("residualRmsMeters", it) }
            solution.receiverVelocityEcefMetersPerSecond?.let {
                put("receiverVelocityEcefMetersPerSecond", doubleArrayPayload(it))
            }
            solution.receiverClockDriftMetersPerSecond?.let {
                put("receiverClockDriftMetersPerSecond", it)
            }
            solution.speedMetersPerSecond?.let { put("speedMetersPerSecond", it) }
            solution.velocityResidualRmsMetersPerSecond?.let {
                put("velocityResidualRmsMetersPerSecond", it)
            }
            put("residuals", JSONArray().apply {
                solution.residuals.forEach { residual ->
                    add(JSONObject().apply {
                        put("svid", residual.svid)
                        put("constellationType", residual.constellationType)
                        put("frequencyBucket", residual.frequencyBucket)
                        put("cn0DbHz", residual.cn0DbHz)
                        put("elevationDegrees", residual.elevationDegrees)
                        put("observedPseudorangeMeters", residual.observedPseudorangeMeters)
                        put("predictedPseudorangeMeters", residual.predictedPseudorangeMeters)
                        put("geometricRangeMeters", residual.geometricRangeMeters)
                        put("residualMeters", residual.residualMeters)
                        put("weight", residual.weight)
                        put("atmosphericCorrectionMeters", residual.atmosphericCorrectionMeters)
                        put(
                            "troposphericCorrectionMeters",
                            residual.troposphericCorrectionMeters
                        )
                        put(
                            "ionosphericCorrectionMeters",
                            residual.ionosphericCorrectionMeters
                        )
                        put("hatchSmoothed", residual.hatchSmoothed)
                        put("hatchWindowCount", residual.hatchWindowCount)
                    })
                }
            })
        }
    }

    /**
     * Maps a platform measurement to the solver's own type; carrier frequency becomes null when it
     * is not reported.
     */
    private fun shadowMeasurement(
        measurement: GnssMeasurement,
        clockDiscontinuityCount: Int
    ): GpsShadowMeasurement = GpsShadowMeasurement(
        svid = measurement.svid,
        constellationType = measurement.constellationType,
        state = measurement.state,
        timeOffsetNanos = measurement.timeOffsetNanos,
        receivedSvTimeNanos = measurement.receivedSvTimeNanos,
        receivedSvTimeUncertaintyNanos = measurement.receivedSvTimeUncertaintyNanos,
        cn0DbHz = measurement.cn0DbHz,
        carrierFrequencyHz = if (measurement.hasCarrierFrequencyHz()) {
            // Widened from Float to Double for the solver.
            measurement.carrierFrequencyHz.toDouble()
        } else {
            null
        },
        pseudorangeRateMetersPerSecond = measurement.pseudorangeRateMetersPerSecond,
        pseudorangeRateUncertaintyMetersPerSecond =
            measurement.pseudorangeRateUncertaintyMetersPerSecond,
        accumulatedDeltaRangeState = measurement.accumulatedDeltaRangeState,
        accumulatedDeltaRangeMeters = measurement.accumulatedDeltaRangeMeters,
        accumulatedDeltaRangeUncertaintyMeters =
            measurement.accumulatedDeltaRangeUncertaintyMeters,
        hardwareClockDiscontinuityCount = clockDiscontinuityCount
    )

    /**
     * Serialises ECEF position and velocity vectors.
     */
    private fun doubleArrayPayload(values: DoubleArray): JSONArray =
        JSONArray().apply { values.forEach { add(it) } }

    /**
     * An unavailable axis is sent as available=false with zero values rather than left out.
     */
    private fun axisPayload(values: PhoneMotionAxisValues?): JSONObject =
        JSONObject().apply {
            put("available", values != null)
            put("x", values?.x ?: 0f)
            put("y", values?.y ?: 0f)
            put("z", values?.z ?: 0f)
        }

    /**
     * Uses isMock from API 31 and the deprecated flag before that.
     */
    private fun isMockLocation(location: Location): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            location.isMock
        } else {
            @Suppress("DEPRECATION")
            location.isFromMockProvider
        }

    /**
     * Opens the shadow log in append mode. Failures are recorded in shadowLogError rather than
     * thrown, so start continues without a log.
     */
    private fun startShadowLog(context: Context, name: String?) {
        // Cleared so that only failures from this start are reported.
        shadowLogError = null
        // Falls back to internal storage when external app storage is unavailable.
        val directory = context.getExternalFilesDir("gnss-shadow") ?: File(context.filesDir, "gnss-shadow")
        // An existing directory is accepted; mkdirs is tried only when the directory is missing.
        if (!directory.exists() && !directory.mkdirs()) {
            shadowLogError = "影子日志目录创建失败:${directory.absolutePath}"
            return
        }
        // Without a name, the log gets a timestamped file name.
        val requested = name?.takeIf(String::isNotBlank)
            ?: "gnss-shadow-${System.currentTimeMillis()}.jsonl"
        // Any character outside letters, digits, '_', '.' and '-' becomes '_', so "my run:1" turns
        // into "my_run_1".
        val safeName = requested.replace(Regex("[^A-Za-z0-9_.-]"), "_")
        // Adds ".jsonl" unless the name already ends with it.
        val file = File(directory, if (safeName.endsWith(".jsonl")) safeName else "$safeName.jsonl")
        try {
            // Append mode means reusing a name adds to the existing file.
            shadowLogWriter = BufferedWriter(FileWriter(file, true))
            shadowLogPath = file.absolutePath
        } catch (error: IOException) {
            // The path is still recorded so the reported error can point to the file.
            shadowLogError = "影子日志打开失败:${error.message}"
            shadowLogPath = file.absolutePath
        }
    }

    /**
     * Close errors are ignored; the writer field is always cleared.
     */
    private fun stopShadowLog() {
        try { shadowLogWriter?.close() } catch (_: IOException) {}
        shadowLogWriter = null
    }

    /**
     * Writes one JSON object per line.
     */
    private fun writeShadowLog(payload: JSONObject) {
        val writer = shadowLogWriter ?: return
        try {
            writer.write(payload.toJSONString())
            writer.newLine()
            // Flushes every line, so the file stays complete up to the last event even if the
            // process dies.
            writer.flush()
        } catch (error: IOException) {
            // After a write failure the log is closed, and every later write is skipped until the
            // next start.
            shadowLogError = "影子日志写入失败:${error.message}"
            stopShadowLog()
        }
    }

    /**
     * Sends each event to both the shadow log and JS.
     */
    private fun emit(payload: JSONObject) {
        // The log write happens first, so events are recorded even when the Weex instance is gone.
        writeShadowLog(payload)
        // Every event uses the same global event name; JS tells events apart by the payload's
        // "type".
        mWXSDKInstance?.fireGlobalEventCallback("coachNativeLocation", payload)
    }
}
