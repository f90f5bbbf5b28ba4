/*
 * Keeps a Bluetooth link to an external RTK receiver, passes each text line it yields through
 * receiver-reply and NMEA parsing, and reports fixes, satellites, link state and errors to a
 * Callback on the main thread. Each connect bumps a generation counter, and the transport listener
 * drops events from older generations. Once connected it sends setup commands and starts a
 * periodic check that resends output commands when GGA epochs stop. A drop or error schedules a
 * reconnect with a doubling delay unless disconnect was called. A nearby scan merges
 * broadcast-found devices with paired ones until finish, timeout or cancel.
 */
package cn.elrozo.coach.location

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Calls such as connect, disconnect, write and scanNearbyDevices return an RtkManagerError instead
 * of throwing, with null meaning success. pairedDevices and preferredDevice instead throw
 * SecurityException when the connect permission is missing.
 */
internal class ExternalRtkManager(
  private val context: Context,
  private val callback: Callback
) {
  /**
   * Every method here is invoked through postMain, so it runs on the main thread.
   */
  interface Callback {
    fun onFix(snapshot: RtkFixSnapshot)
    fun onSatellites(satellites: List<RtkSatelliteInfo>)
    fun onLinkState(state: RtkLinkState)
    fun onError(error: RtkManagerError)
  }

  /**
   * onDevicesChanged gets the whole merged list on each change, and onFinished gets the final list
   * once when the scan ends.
   */
  interface DeviceDiscoveryCallback {
    fun onDevicesChanged(devices: List<RtkBluetoothDevice>)
    fun onFinished(devices: List<RtkBluetoothDevice>)
  }

  private val parser = NmeaParser()
  private val aggregator = RtkEpochAggregator()
  /**
   * Carries reconnects, the scan timeout, session checks and posted callbacks on the main thread.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Hex identity hash that tells instances apart in the trace log.
   */
  private val traceInstance = Integer.toHexString(System.identityHashCode(this))
  private val appContext = context.applicationContext
  private val preferences =
    appContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
  private var transport: RtkTransport? = null
  /**
   * Incremented by every connect and disconnect. A listener or delayed task holding an older value
   * is ignored by isActive or shouldRunReconnect.
   */
  private var generation = 0
  /**
   * Address reused by scheduled reconnects. It stays set after disconnect, where manualDisconnect
   * blocks reconnects instead.
   */
  private var lastAddress: String? = null
  /**
   * Monotonic time of the last GGA whose time field changed, read by the session check. Null means
   * no GGA epoch this session.
   */
  @Volatile private var lastGgaAtNanos: Long? = null
  @Volatile private var lastGgaSourceTime: String? = null
  /**
   * Next reconnect wait. It doubles per scheduled attempt up to 10 s and returns to 1 s on a
   * connect success or a caller's connect.
   */
  private var reconnectDelayMs = 1_000L
  /**
   * Set by disconnect and cleared by connectInternal. While set, scheduleReconnect does nothing
   * and pending reconnects are skipped.
   */
  private var manualDisconnect = false
  private var lastTransportName = "spp"
  private var lastUuid: UUID = SPP_UUID
  private var discoveryReceiver: BroadcastReceiver? = null
  private var discoveryCallback: DeviceDiscoveryCallback? = null
  /**
   * Devices known to the running scan, seeded with paired devices and kept in preference order.
   */
  private var discoveredDevices = listOf<RtkBluetoothDevice>()
  /**
   * Posted 25 s after discovery starts, so a scan that never gets a finish broadcast still ends.
   */
  private val discoveryTimeout = Runnable { cancelNearbyDeviceScan() }
  /**
   * GGA lines seen since the last trace log. lastGgaTraceAtNanos, shared with traceRejectedGga,
   * limits both traces to one line per second.
   */
  private var ggaTraceCount = 0
  private var lastGgaTraceAtNanos = 0L
  /**
   * Session byte counters, zeroed on connect and on reset; state() copies them into each snapshot.
   */
  private val totalBytesRead = AtomicLong(0)
  private val totalBytesWritten = AtomicLong(0)
  /**
   * Either 1 or 5, kept across reconnects and used by every session setup and output refresh.
   */
  @Volatile private var positionOutputRateHz = 1
  @Volatile private var linkState = RtkLinkState()

  fun connect(
    address: String,
    transportName: String = "spp",
    uuid: UUID = SPP_UUID
  ): RtkManagerError? {
    // A running scan is ended first, which fires its onFinished, and the link then opens with a
    // fresh 1 s backoff.
    cancelNearbyDeviceScan()
    return connectInternal(address, transportName, uuid, resetBackoff = true)
  }

  fun disconnect() {
    cancelNearbyDeviceScan()
    manualDisconnect = true
    // Bumping the generation turns the old transport's late callbacks and any running session
    // check into no-ops. Removing the token's messages drops a pending reconnect.
    generation += 1
    mainHandler.removeCallbacksAndMessages(RECONNECT_TOKEN)
    transport?.disconnect()
    transport = null
    // Clears device info and counters so state() reports a blank idle link.
    resetLinkState()
    Log.i(
      TRACE_TAG,
      "rtk instance=$traceInstance generation=$generation state=disconnected manual=true"
    )
    emitLinkState()
  }

  /**
   * The stored link state carries no live byte counts. They are filled in from the atomic counters
   * on each call, so every snapshot is a separate copy.
   */
  fun state(): RtkLinkState =
    linkState.copy(
      bytesRead = totalBytesRead.get(),
      bytesWritten = totalBytesWritten.get()
    )

  fun setPositionOutputRateHz(rateHz: Int) {
    // Any rate other than 1 or 5 throws IllegalArgumentException before anything is stored.
    requireSupportedPositionOutputRate(rateHz)
    if (positionOutputRateHz == rateHz) return
    positionOutputRateHz = rateHz
    Log.i(TRACE_TAG, "rtk instance=$traceInstance outputRateHz=$rateHz")
    // The commands are sent only if connected under the current generation. Otherwise the new rate
    // is still stored and takes effect in the setup commands of the next connection.
    sendReceiverCommands(generation, receiverOutputCommands(rateHz))
  }

  fun write(bytes: ByteArray): RtkManagerError? {
    if (bytes.isEmpty()) {
      return RtkManagerError("RTK_DATA_REQUIRED", "RTK 写入数据不能为空")
    }
    val current = transport
    // Both the recorded state and the transport must agree the link is up. While connecting or
    // reconnecting, this returns RTK_NOT_CONNECTED.
    if (linkState.connectionState != "connected" || current == null || !current.isConnected()) {
      return RtkManagerError("RTK_NOT_CONNECTED", "RTK 蓝牙未连接")
    }
    return try {
      current.write(bytes)
      // Bytes are counted only after write returns without throwing.
      totalBytesWritten.addAndGet(bytes.size.toLong())
      null
    } catch (_: SecurityException) {
      RtkManagerError("NO_BLUETOOTH_PERMISSION", "请开启蓝牙连接权限")
    } catch (error: java.io.IOException) {
      RtkManagerError("RTK_WRITE_FAILED", error.message ?: "RTK 数据写入失败")
    }
  }

  /**
   * Runs a line through the same path as live transport lines, but without a generation check, so
   * it works with no connection.
   */
  fun replayNmeaLine(line: String) {
    handleLine(line)
  }

  fun pairedDevices(): List<RtkBluetoothDevice> {
    if (!hasBluetoothConnectPermission()) {
      throw SecurityException("NO_BLUETOOTH_PERMISSION")
    }
    // When there is no adapter, the result is an empty list rather than an error.
    val adapter = BluetoothAdapter.getDefaultAdapter() ?: return emptyList()
    val preferredAddress = preferences.getString(PREFERRED_DEVICE_ADDRESS, null)
    // Bonded devices are ordered preferred-first. A name the system refuses to give becomes null
    // instead of failing the whole list.
    return preferredRtkDevices(
      adapter.bondedDevices.map { device ->
        RtkBluetoothDevice(
          name = try { device.name } catch (_: SecurityException) { null },
          address = device.address,
          bondState = device.bondState
        )
      },
      preferredAddress
    )
  }

  /**
   * Throws like pairedDevices when permission is missing, and leaves the choice to
   * preferredRtkDevice over the ordered list.
   */
  fun preferredDevice(): RtkBluetoothDevice? {
    val preferredAddress = preferences.getString(PREFERRED_DEVICE_ADDRESS, null)
    return preferredRtkDevice(pairedDevices(), preferredAddress)
  }

  fun scanNearbyDevices(callback: DeviceDiscoveryCallback): RtkManagerError? {
    // Only one scan may run at a time; a non-null receiver field marks a scan in progress.
    if (discoveryReceiver != null) {
      return RtkManagerError("BLUETOOTH_SCAN_RUNNING", "正在搜索附近蓝牙设备")
    }
    if (!hasBluetoothScanPermission()) {
      return RtkManagerError("NO_BLUETOOTH_SCAN_PERMISSION", "请开启附近设备搜索权限")
    }
    if (!hasBluetoothConnectPermission()) {
      return RtkManagerError("NO_BLUETOOTH_PERMISSION", "请开启蓝牙连接权限")
    }
    val adapter =
      BluetoothAdapter.getDefaultAdapter()
        ?: return RtkManagerError("BLUETOOTH_UNAVAILABLE", "蓝牙适配器不可用")
    if (!adapter.isEnabled) {
      return RtkManagerError("BLUETOOTH_DISABLED", "请开启手机蓝牙")
    }

    try {
      // Any earlier discovery is cancelled so the new one starts from its beginning.
      if (adapter.isDiscovering) adapter.cancelDiscovery()
    } catch (_: SecurityException) {
      return RtkManagerError("NO_BLUETOOTH_SCAN_PERMISSION", "请开启附近设备搜索权限")
    }

    val preferredAddress = preferences.getString(PREFERRED_DEVICE_ADDRESS, null)
    // Paired devices seed the list, so the first onDevicesChanged already shows them.
    discoveredDevices = try {
      pairedDevices()
    } catch (_: SecurityException) {
      return RtkManagerError("NO_BLUETOOTH_PERMISSION", "请开启蓝牙连接权限")
    }
    discoveryCallback = callback

    // Set only once startDiscovery succeeds. Finish broadcasts that arrive before then, such as
    // one from the discovery cancelled above, are ignored.
    var discoveryStarted = false
    val receiver = object : BroadcastReceiver() {
      override fun onReceive(receiverContext: Context, intent: Intent) {
        when (intent.action) {
          BluetoothDevice.ACTION_FOUND -> {
            // Devices whose extras are missing or unreadable are skipped.
            val device = bluetoothDeviceFrom(intent) ?: return
            discoveredDevices =
              mergeRtkBluetoothDevices(discoveredDevices, listOf(device), preferredAddress)
            emitDiscoveredDevices()
          }
          BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
            // The scan ends only if the adapter also reports that no discovery is still running.
            if (discoveryStarted && !adapter.isDiscovering) finishNearbyDeviceScan()
          }
        }
      }
    }
    // Stored before registering, so finishNearbyDeviceScan can unregister it on every failure path
    // below.
    discoveryReceiver = receiver
    return try {
      registerDiscoveryReceiver(receiver)
      if (!adapter.startDiscovery()) {
        // A refused start ends the scan at once, which unregisters the receiver and posts
        // onFinished with the paired list.
        finishNearbyDeviceScan()
        return RtkManagerError("BLUETOOTH_SCAN_FAILED", "附近蓝牙设备搜索启动失败")
      }
      mainHandler.postDelayed(discoveryTimeout, NEARBY_DEVICE_SCAN_TIMEOUT_MS)
      discoveryStarted = true
      emitDiscoveredDevices()
      null
    } catch (_: SecurityException) {
      finishNearbyDeviceScan()
      RtkManagerError("NO_BLUETOOTH_SCAN_PERMISSION", "请开启附近设备搜索权限")
    }
  }

  fun cancelNearbyDeviceScan() {
    // With no scan running this is a no-op, so connect and disconnect can call it freely.
    if (discoveryReceiver == null) return
    try {
      val adapter = BluetoothAdapter.getDefaultAdapter()
      if (adapter?.isDiscovering == true) adapter.cancelDiscovery()
    } catch (_: SecurityException) {
      // Ignored; the scan is finished below either way.
    }
    finishNearbyDeviceScan()
  }

  /**
   * Shared by connect, with resetBackoff true, and by delayed reconnects, with false, so the
   * doubled delay carries over to the next failure.
   */
  private fun connectInternal(
    address: String,
    transportName: String,
    uuid: UUID,
    resetBackoff: Boolean
  ): RtkManagerError? {
    // These checks return before any state changes. A reconnect that fails here stops retrying,
    // because nothing schedules another attempt.
    if (address.isBlank()) return RtkManagerError("RTK_ADDRESS_REQUIRED", "请选择 RTK 蓝牙设备")
    if (!hasBluetoothConnectPermission()) {
      return RtkManagerError("NO_BLUETOOTH_PERMISSION", "请开启蓝牙连接权限")
    }
    val adapter =
      BluetoothAdapter.getDefaultAdapter()
        ?: return RtkManagerError("BLUETOOTH_UNAVAILABLE", "蓝牙适配器不可用")
    if (!adapter.isEnabled) return RtkManagerError("BLUETOOTH_DISABLED", "请开启手机蓝牙")

    manualDisconnect = false
    if (resetBackoff) {
      mainHandler.removeCallbacksAndMessages(RECONNECT_TOKEN)
      reconnectDelayMs = 1_000L
    }
    // The new generation is taken before the old transport is disconnected. That way the old
    // transport's disconnect callback fails isActive and cannot start a reconnect.
    val connectionGeneration = generation + 1
    generation = connectionGeneration
    transport?.disconnect()
    lastAddress = address
    // Lowercased so createTransport matches "ble" whatever its case.
    lastTransportName = transportName.lowercase(Locale.US)
    lastUuid = uuid
    totalBytesRead.set(0)
    totalBytesWritten.set(0)
    lastGgaAtNanos = null
    lastGgaSourceTime = null
    // A fresh state drops the receiver details of the previous session.
    linkState = RtkLinkState(connectionState = "connecting", deviceAddress = address, transport = lastTransportName)
    Log.i(
      TRACE_TAG,
      "rtk instance=$traceInstance generation=$connectionGeneration state=connecting transport=$lastTransportName outputRateHz=$positionOutputRateHz"
    )
    emitLinkState()
    transport = createTransport(connectionGeneration, address, lastTransportName, uuid)
    transport?.connect()
    return null
  }

  private fun createTransport(
    generationId: Int,
    address: String,
    transportName: String,
    uuid: UUID
  ): RtkTransport {
    val listener = object : RtkTransport.Listener {
      override fun onConnected(deviceName: String?, deviceAddress: String) {
        if (!isActive(generationId)) return
        // Success cancels pending reconnects and restores the 1 s backoff.
        mainHandler.removeCallbacksAndMessages(RECONNECT_TOKEN)
        reconnectDelayMs = 1_000L
        val finalAddress = deviceAddress
        // The connected address becomes the preferred device for later listings and scans.
        preferences.edit().putString(PREFERRED_DEVICE_ADDRESS, finalAddress).apply()
        linkState =
          linkState.copy(
            connectionState = "connected",
            deviceAddress = finalAddress,
            deviceName = deviceName,
            connectedAt = System.currentTimeMillis(),
            lastError = null
          )
        Log.i(TRACE_TAG, "rtk instance=$traceInstance generation=$generationId state=connected")
        emitLinkState()
        // Setup commands go out only after the state turns connected, which sendReceiverCommands
        // requires. The session check then repeats every 3 s.
        initializeReceiverSession(generationId)
        scheduleReceiverSessionCheck(generationId)
      }

      override fun onLine(line: String) {
        if (isActive(generationId)) handleLine(line)
      }

      override fun onBytesRead(count: Int) {
        if (isActive(generationId)) totalBytesRead.addAndGet(count.toLong())
      }

      override fun onDisconnected(message: String) {
        if (!isActive(generationId)) return
        Log.w(
          TRACE_TAG,
          "rtk instance=$traceInstance generation=$generationId state=disconnected reason=${traceReason(message)}"
        )
        // Resets to idle with the message. scheduleReconnect then switches the state to
        // reconnecting and emits again.
        resetLinkState(message)
        emitLinkState()
        scheduleReconnect()
      }

      override fun onError(code: String, message: String) {
        if (!isActive(generationId)) return
        val error = RtkManagerError(code, message)
        Log.w(
          TRACE_TAG,
          "rtk instance=$traceInstance generation=$generationId state=error code=$code reason=${traceReason(message)}"
        )
        resetLinkState(message)
        // The error is posted before the link state, so observers receive it first.
        postMain { callback.onError(error) }
        emitLinkState()
        scheduleReconnect()
      }
    }
    // Any name other than "ble" selects the serial transport. The BLE transport is built without
    // the address or UUID.
    return when (transportName) {
      "ble" -> RtkBleTransport(listener)
      else -> RtkSppTransport(address, uuid, listener)
    }
  }

  private fun handleLine(line: String) {
    // Receiver replies are tried first. A recognized reply updates link state and ends handling,
    // so it never reaches the NMEA parser.
    val unicoreResponse = UnicoreResponseParser.parse(line)
    if (unicoreResponse != null) {
      linkState =
        when (unicoreResponse) {
          is UnicoreResponse.Version -> {
            linkState.copy(
              receiverModel = unicoreResponse.receiverModel,
              firmwareVersion = unicoreResponse.firmwareVersion,
              authorization = unicoreResponse.authorization,
              productSerialNumber = unicoreResponse.productSerialNumber,
              boardId = unicoreResponse.boardId,
              firmwareCompileDate = unicoreResponse.firmwareCompileDate
            )
          }

          is UnicoreResponse.Mode -> {
            linkState.copy(
              receiverMode = unicoreResponse.receiverMode
            )
          }

          is UnicoreResponse.SignalGroup -> linkState.copy(
            receiverSignalGroup = unicoreResponse.value
          )

          is UnicoreResponse.RtkStatus -> linkState.copy(
            rtkSolutionStatus = unicoreResponse.status
          )

          is UnicoreResponse.RtcmStatus -> linkState.copy(
            rtcmMessageStatuses = (linkState.rtcmMessageStatuses.filterNot {
              // An RTCM status replaces any earlier entry with the same message id and moves to
              // the end. Only the newest 32 ids are kept, so a 33rd distinct id drops the oldest
              // one.
              it.messageId == unicoreResponse.status.messageId
            } + unicoreResponse.status).takeLast(MAX_RTCM_MESSAGE_TYPES)
          )

          is UnicoreResponse.Interference -> linkState.copy(
            interferenceStatus = unicoreResponse.status
          )

          is UnicoreResponse.Heading -> linkState.copy(
            headingStatus = unicoreResponse.status.copy(
              elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            )
          )
        }
      emitLinkState()
      return
    }

    val sentence = parser.parse(line)
    if (sentence == null) {
      // A rejected line whose first field ends with GGA, such as "$GNGGA", is logged as a rejected
      // GGA under the per-second limit.
      if (line.trimStart().substringBefore(',').endsWith("GGA")) {
        traceRejectedGga(line)
      }
      return
    }
    val gga = sentence as? NmeaSentence.Gga
    if (gga != null) {
      // The stale timer moves only when the GGA time field changes, so repeated lines for one
      // epoch do not count as fresh output.
      if (isNewGgaEpoch(lastGgaSourceTime, gga.time)) {
        lastGgaAtNanos = SystemClock.elapsedRealtimeNanos()
      }
      lastGgaSourceTime = gga.time
      // The satellite count falls back to 0 when fixQuality is 0, and otherwise stays null when
      // the sentence omits it.
      linkState =
        linkState.copy(
          nmeaGgaReceived = true,
          nmeaFixQuality = gga.fixQuality,
          nmeaSatelliteCount = gga.numSv ?: if (gga.fixQuality == 0) 0 else null
        )
    }
    // Every parsed sentence goes to the aggregator, which decides when an epoch yields a fix and
    // whether the satellite list changed.
    val output = aggregator.accept(sentence)
    val fix = output.fix
    gga?.let { traceGga(it, fix) }
    if (fix != null) {
      // The fix is stamped with the monotonic clock at the moment it is emitted.
      val snapshot = fix.copy(elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos())
      // Link state is emitted before the fix. A non-GGA sentence that produces no fix emits no
      // link state.
      emitLinkState()
      postMain { callback.onFix(snapshot) }
    } else if (gga != null) {
      emitLinkState()
    }
    if (output.satellitesChanged) {
      // The satellite list is read now and the result is posted.
      val satellites = aggregator.currentSatellites()
      postMain { callback.onSatellites(satellites) }
    }
  }

  private fun initializeReceiverSession(generationId: Int) {
    sendReceiverCommands(generationId, receiverInitializationCommands(positionOutputRateHz))
  }

  private fun refreshReceiverOutput(generationId: Int) {
    sendReceiverCommands(generationId, receiverOutputCommands(positionOutputRateHz))
  }

  /**
   * Does nothing unless the generation is current and the link is connected. Commands are sent as
   * ASCII and counted in bytesWritten like caller writes.
   */
  private fun sendReceiverCommands(generationId: Int, commands: String) {
    if (!isActive(generationId)) return
    val current = transport ?: return
    if (linkState.connectionState != "connected" || !current.isConnected()) return
    val payload = commands.toByteArray(StandardCharsets.US_ASCII)
    try {
      current.write(payload)
      totalBytesWritten.addAndGet(payload.size.toLong())
    } catch (_: java.io.IOException) {
      // The transport callback owns user-visible reconnect state.
    } catch (_: SecurityException) {
      // BLUETOOTH_CONNECT permission was checked before the session was established.
    }
  }

  private fun scheduleReceiverSessionCheck(generationId: Int) {
    mainHandler.postDelayed(
      {
        // The check reschedules itself only while its generation is current and connected, so it
        // ends after a disconnect without needing removal.
        if (!isActive(generationId) ||
          linkState.connectionState != "connected"
        ) {
          return@postDelayed
        }
        val now = SystemClock.elapsedRealtimeNanos()
        // With a 3 s stale limit and a 3 s period, a session that never receives GGA gets the
        // output commands resent about every 3 s.
        if (receiverOutputNeedsRefresh(lastGgaAtNanos, now, RECEIVER_OUTPUT_STALE_NANOS)) {
          refreshReceiverOutput(generationId)
        }
        scheduleReceiverSessionCheck(generationId)
      },
      RECEIVER_SESSION_CHECK_MS
    )
  }

  private fun scheduleReconnect() {
    if (manualDisconnect) return
    val address = lastAddress ?: return
    val expectedGeneration = generation
    val delay = reconnectDelayMs
    // Consecutive failures wait 1, 2, 4, 8, 10 and then 10 s, because each scheduled attempt
    // doubles the next wait and caps it at 10 s.
    reconnectDelayMs = minOf(delay * 2, 10_000L)
    linkState = linkState.copy(connectionState = "reconnecting")
    Log.i(
      TRACE_TAG,
      "rtk instance=$traceInstance generation=$expectedGeneration state=reconnecting retryMs=$delay"
    )
    emitLinkState()
    // Keeps at most one reconnect pending.
    mainHandler.removeCallbacksAndMessages(RECONNECT_TOKEN)
    // postAtTime takes an uptime-based time, hence uptimeMillis plus the delay. The token lets
    // connect and disconnect remove the task.
    mainHandler.postAtTime({
      // Skipped if disconnect or a new connect happened in the meantime.
      if (!shouldRunReconnect(manualDisconnect, expectedGeneration, generation)) return@postAtTime
      val error = connectInternal(address, lastTransportName, lastUuid, resetBackoff = false)
      if (error != null) {
        Log.w(
          TRACE_TAG,
          "rtk instance=$traceInstance generation=$expectedGeneration reconnectStopped code=${error.code} reason=${traceReason(error.message)}"
        )
      }
    }, RECONNECT_TOKEN, SystemClock.uptimeMillis() + delay)
  }

  private fun emitLinkState() {
    // The snapshot is taken now, so the posted state does not reflect later updates.
    val state = state()
    postMain { callback.onLinkState(state) }
  }

  private fun resetLinkState(lastError: String? = null) {
    totalBytesRead.set(0)
    totalBytesWritten.set(0)
    lastGgaAtNanos = null
    lastGgaSourceTime = null
    // The fresh state has default fields except lastError, so the address and device name are
    // cleared too.
    linkState = RtkLinkState(lastError = lastError)
  }

  private fun postMain(action: () -> Unit) {
    // On the main thread the action runs inline, before this call returns; from any other thread
    // it is queued.
    if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
  }

  private fun isActive(generationId: Int): Boolean = generationId == generation

  private fun registerDiscoveryReceiver(receiver: BroadcastReceiver) {
    val filter =
      IntentFilter(BluetoothDevice.ACTION_FOUND).apply {
        addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
      }
    // API 33 and up uses the overload that takes an explicit export flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    } else {
      appContext.registerReceiver(receiver, filter)
    }
  }

  private fun emitDiscoveredDevices() {
    val observer = discoveryCallback ?: return
    val devices = discoveredDevices
    postMain { observer.onDevicesChanged(devices) }
  }

  private fun finishNearbyDeviceScan() {
    // Clearing the field first makes repeat calls no-ops, and a receiver that was never registered
    // is tolerated.
    val receiver = discoveryReceiver ?: return
    discoveryReceiver = null
    mainHandler.removeCallbacks(discoveryTimeout)
    try {
      appContext.unregisterReceiver(receiver)
    } catch (_: IllegalArgumentException) {
      // Receiver was not registered.
    }
    val observer = discoveryCallback
    discoveryCallback = null
    val devices = discoveredDevices
    // onFinished receives the final merged list once, after the observer is detached.
    postMain { observer?.onFinished(devices) }
  }

  private fun bluetoothDeviceFrom(intent: Intent): RtkBluetoothDevice? {
    // Uses the typed getParcelableExtra on API 33 and up, and the deprecated untyped form before
    // that.
    val device =
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableExtra(
          BluetoothDevice.EXTRA_DEVICE,
          BluetoothDevice::class.java
        )
      } else {
        @Suppress("DEPRECATION")
        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
      } ?: return null
    return try {
      RtkBluetoothDevice(
        name = device.name,
        address = device.address,
        bondState = device.bondState
      )
    } catch (_: SecurityException) {
      null
    }
  }

  /**
   * Below API 31 there is no runtime connect permission, so the check counts as granted.
   */
  private fun hasBluetoothConnectPermission(): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
      LocationPermissionChecker.hasPermission(context, Manifest.permission.BLUETOOTH_CONNECT)

  /**
   * Below API 31, scanning depends on fine location instead of the scan permission.
   */
  private fun hasBluetoothScanPermission(): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      LocationPermissionChecker.hasPermission(context, Manifest.permission.BLUETOOTH_SCAN)
    } else {
      LocationPermissionChecker.hasFineLocation(context)
    }

  companion object {
    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private const val PREFERENCES_NAME = "coach_native_location_rtk"
    private const val PREFERRED_DEVICE_ADDRESS = "preferred_device_address"
    private const val MAX_RTCM_MESSAGE_TYPES = 32
    private const val NEARBY_DEVICE_SCAN_TIMEOUT_MS = 25_000L
    /**
     * Tags reconnect posts so they can be removed as a group.
     */
    private val RECONNECT_TOKEN = Any()
    private const val RECEIVER_SESSION_CHECK_MS = 3_000L
    /**
     * 3 s in nanoseconds, compared against elapsedRealtimeNanos.
     */
    private const val RECEIVER_OUTPUT_STALE_NANOS = 3_000_000_000L
    private const val TRACE_TAG = "CoachRtkTrace"
  }

  /**
   * Counts every GGA but logs at most once per second, reporting the count since the previous log.
   */
  private fun traceGga(gga: NmeaSentence.Gga, fix: RtkFixSnapshot?) {
    ggaTraceCount += 1
    val now = SystemClock.elapsedRealtimeNanos()
    if (now - lastGgaTraceAtNanos < 1_000_000_000L) return
    Log.i(
      TRACE_TAG,
      "plugin ggaCount=$ggaTraceCount epoch=${gga.time ?: "-"} quality=${gga.fixQuality ?: "-"} coordinate=${gga.latitude != null && gga.longitude != null} snapshot=${fix?.fixType ?: "none"} correctionAge=${gga.ageOfCorrectionSec ?: "-"}"
    )
    ggaTraceCount = 0
    lastGgaTraceAtNanos = now
  }

  /**
   * Shares the per-second limit with traceGga, so either trace can suppress the other.
   */
  private fun traceRejectedGga(line: String) {
    val now = SystemClock.elapsedRealtimeNanos()
    if (now - lastGgaTraceAtNanos < 1_000_000_000L) return
    Log.w(TRACE_TAG, "plugin rejected GGA checksum/format length=${line.length}")
    lastGgaTraceAtNanos = now
  }

  /**
   * Line breaks are flattened and the text is cut to 160 characters, keeping each trace on one
   * line.
   */
  private fun traceReason(message: String): String =
    message.replace('\r', ' ').replace('\n', ' ').take(160)
}

/**
 * Only 1 Hz (idle) and 5 Hz (collecting) position output are supported by the receiver session.
 */
internal fun requireSupportedPositionOutputRate(rateHz: Int) {
  // A rateHz of 2 or 10 throws IllegalArgumentException with this message.
  require(rateHz == 1 || rateHz == 5) { "Unsupported RTK output rate: $rateHz Hz" }
}

/**
 * Unicore ASCII commands that switch on the NMEA output the aggregator reads: position sentences
 * at the requested rate, satellites in view once a second. Each command ends with CRLF.
 */
internal fun receiverOutputCommands(rateHz: Int): String {
  requireSupportedPositionOutputRate(rateHz)
  // The period is in seconds: 1 Hz gives "1" and 5 Hz gives "0.2". A 5 Hz call therefore yields
  // lines such as "GNGGA 0.2", while GPGSV stays at 1.
  val period = if (rateHz == 1) "1" else String.format(Locale.US, "%.1f", 1.0 / rateHz)
  return listOf(
    "GNGGA $period",
    "GNRMC $period",
    "GNGSA $period",
    "GNGST $period",
    "GPGSV 1",
    "GPHPR $period"
  ).joinToString(separator = "\r\n", postfix = "\r\n")
}

/**
 * Queries whose replies UnicoreResponseParser reads (version, mode, signal groups, RTK, RTCM and
 * interference status), followed by the output commands.
 */
internal fun receiverInitializationCommands(rateHz: Int): String =
  listOf(
    "VERSIONA",
    "MODE",
    "ANT1GROUPA",
    "ANT2GROUPA",
    "RTKSTATUSA 1",
    "RTCMSTATUSA 1",
    "FREQJAMSTATUSA 5"
  ).joinToString(separator = "\r\n", postfix = "\r\n") + receiverOutputCommands(rateHz)

/**
 * Orders devices the way preferredRtkDevice picks them: the preferred address first, then names
 * containing "RTK", then the rest in their given order.
 */
internal fun preferredRtkDevices(
  devices: List<RtkBluetoothDevice>,
  preferredAddress: String?
): List<RtkBluetoothDevice> =
  devices.sortedBy { device ->
    when {
      // Lower keys sort first and sortedBy is stable, so ties keep their input order. A null
      // preferredAddress matches nothing.
      device.address.equals(preferredAddress, ignoreCase = true) -> 0
      device.name?.contains("RTK", ignoreCase = true) == true -> 1
      else -> 2
    }
  }

/**
 * A device found again replaces the earlier entry with the same address; the merged list is
 * ordered again by preference.
 */
internal fun mergeRtkBluetoothDevices(
  existing: List<RtkBluetoothDevice>,
  found: List<RtkBluetoothDevice>,
  preferredAddress: String?
): List<RtkBluetoothDevice> {
  // Keys are uppercased so addresses that differ only in case merge. The linked map keeps each
  // address at its first position.
  val byAddress = linkedMapOf<String, RtkBluetoothDevice>()
  (existing + found).forEach { device ->
    val key = device.address.uppercase(Locale.US)
    val previous = byAddress[key]
    // A repeat sighting without a name keeps the earlier name, so a name taken from the paired
    // list survives a nameless ACTION_FOUND.
    byAddress[key] = if (device.name == null && previous != null) device.copy(name = previous.name) else device
  }
  return preferredRtkDevices(byAddress.values.toList(), preferredAddress)
}

/**
 * A GGA starts a new epoch only when its time field is present and differs from the previous one.
 * "120000.00" after "120000.00" gives false, and a null time always gives false.
 */
internal fun isNewGgaEpoch(previousTime: String?, newTime: String?): Boolean =
  newTime != null && newTime != previousTime

/**
 * True when no GGA epoch has arrived this session, or the last one is at least staleNanos old.
 */
internal fun receiverOutputNeedsRefresh(lastGgaAtNanos: Long?, now: Long, staleNanos: Long): Boolean =
  lastGgaAtNanos == null || now - lastGgaAtNanos >= staleNanos

/**
 * A delayed reconnect runs only if no manual disconnect happened and no newer connect replaced the
 * session it was scheduled for.
 */
internal fun shouldRunReconnect(manualDisconnect: Boolean, expectedGeneration: Int, generation: Int): Boolean =
  !manualDisconnect && expectedGeneration == generation
