/*
 * Manages NTRIP caster accounts and the correction link that feeds RTCM data into the Bluetooth
 * RTK receiver. Profiles are kept in CorsProfileStore, and connect builds a CorsNtripClient whose
 * RTCM output goes to rtkManager.write. Every state change is saved in linkState and reported
 * through the callback. While a link is up, positions go to the client so it can report them to
 * the caster. The phone's own location fills that role until the receiver delivers its first fix
 * through updatePosition. An RTK disconnect tears the CORS link down.
 */
package cn.elrozo.coach.location

import android.content.ClipboardManager
import android.content.Context
import android.location.GnssMeasurementsEvent
import android.location.GnssNavigationMessage
import android.location.Location
import android.util.Log

private const val CORS_MANAGER_TRACE_TAG = "CoachRtkTrace"

internal class CorsManager(
    context: Context,
    private val rtkManager: ExternalRtkManager,
    private val callback: (CorsLinkState) -> Unit
) {
    private val appContext = context.applicationContext
    private val store = CorsProfileStore(context)
    private val ggaLocationEngine = LocationEngine()
    /**
     * Guards swaps of client and the linkState writes made in connect, disconnect and the client
     * callback; select and delete write linkState without it.
     */
    private val lock = Any()

    /**
     * The live client, or null while disconnected; compared by identity to filter callbacks.
     */
    private var client: CorsNtripClient? = null
    @Volatile
    private var receiverPositionReceived = false
    @Volatile
    private var linkState = CorsLinkState()

    fun profiles(): List<CorsProfile> = store.profiles()

    fun selectedProfile(): CorsProfile? = store.selectedProfile()

    fun selectedProfileId(): String? = store.selectedProfileId()

    fun state(): CorsLinkState = linkState

    /**
     * Validation failures are thrown, not returned. If the edited profile is the one currently
     * linked, the link is dropped before saving and rebuilt afterwards, so the client runs with
     * the new fields; connect's error result is discarded here.
     */
    fun save(profile: CorsProfile): CorsProfile {
        validateProfile(profile)?.let { error -> throw IllegalArgumentException(error.message ?: "CORS 账号无效") }
        val reconnect = linkState.profileId == profile.id && isActive()
        if (reconnect) {
            disconnect()
        }
        val saved = store.save(profile, select = true)
        if (reconnect) {
            connect(saved.id)
        }
        return saved
    }

    /**
     * The clipboard is cleared only after parsing and saving succeed, so a rejected paste leaves
     * its text in place.
     */
    fun importProfileFromClipboard(): CorsProfile {
        val clipboard = appContext.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: error("当前设备不支持剪贴板")
        val clip = clipboard.primaryClip
        if (clip == null || clip.itemCount <= 0) {
            throw IllegalArgumentException("剪贴板中没有CORS账号资料")
        }
        val text = clip.getItemAt(0).coerceToText(appContext)?.toString().orEmpty()
        if (text.isBlank()) {
            throw IllegalArgumentException("剪贴板中没有CORS账号资料")
        }
        val profile = save(CorsProfileTextCodec.parse(text))
        clipboard.clearPrimaryClip()
        return profile
    }

    /**
     * Reconnects only when a link is active and a different profile is chosen; choosing the active
     * profile, or choosing while idle, just relabels linkState.
     */
    fun select(profileId: String): CorsManagerError? {
        val profile = profiles().find { it.id == profileId }
            ?: return CorsManagerError("CORS_PROFILE_NOT_FOUND", "CORS 账号不存在")
        val reconnect = isActive() && linkState.profileId != profile.id
        if (reconnect) {
            disconnect()
        }
        store.select(profile.id)
        if (reconnect) {
            return connect(profile.id)
        }
        linkState = linkState.copy(profileId = profile.id, profileName = profile.name)
        callback(linkState)
        return null
    }

    /**
     * After a successful delete, linkState is rebuilt from scratch around whatever the store now
     * selects, which may be null, so earlier connection and error fields are dropped.
     */
    fun delete(profileId: String): Boolean {
        if (linkState.profileId == profileId && isActive()) {
            disconnect()
        }
        val deleted = store.delete(profileId)
        if (deleted) {
            val selected = store.selectedProfile()
            linkState = CorsLinkState(profileId = selected?.id, profileName = selected?.name)
            callback(linkState)
        }
        return deleted
    }

    /**
     * Precondition: the RTK link must report exactly "connected". A null id falls back to the
     * stored selection. Errors are returned, and any previous client is disconnected before the
     * new one is built.
     */
    fun connect(profileId: String? = null): CorsManagerError? {
        synchronized(lock) {
            if (rtkManager.state().connectionState != "connected") {
                return CorsManagerError("RTK_NOT_CONNECTED", "请先连接 RTK 蓝牙设备")
            }
            val profile = if (profileId != null) profiles().find { it.id == profileId } else store.selectedProfile()
            if (profile == null) {
                return CorsManagerError("CORS_PROFILE_REQUIRED", "请选择 CORS 账号")
            }
            validateProfile(profile)?.let { return it }
            client?.disconnect()
            stopFallbackGga()
            store.select(profile.id)
            // lateinit lets the callback lambda refer to its own client instance for the identity
            // check.
            lateinit var activeClient: CorsNtripClient
            activeClient = CorsNtripClient(
                profile = profile,
                rtcmWriter = rtkManager::write,
                callback = { state: CorsLinkState ->
                    // States from a client that has since been replaced are dropped.
                    val shouldPublish = synchronized(lock) {
                        if (client !== activeClient) {
                            false
                        } else {
                            linkState = state
                            true
                        }
                    }
                    if (shouldPublish) {
                        callback(state)
                    }
                }
            )
            // Assigned before connect so that states from activeClient pass the identity check in
            // its callback.
            client = activeClient
            receiverPositionReceived = false
            if (profile.sendGga) {
                startFallbackGga()
            }
            // "connecting" is published before activeClient.connect, so any state the client
            // reports afterwards replaces it.
            linkState = CorsLinkState(
                connectionState = "connecting",
                profileId = profile.id,
                profileName = profile.name
            )
            callback(linkState)
            activeClient.connect()
            return null
        }
    }

    /**
     * client is cleared first, so callbacks still arriving from the old client are dropped.
     * profileId and profileName survive, and error fields are wiped.
     */
    fun disconnect() {
        synchronized(lock) {
            val activeClient = client
            client = null
            stopFallbackGga()
            activeClient?.disconnect()
            linkState = linkState.copy(
                connectionState = "disconnected",
                errorCode = null,
                lastError = null
            )
            callback(linkState)
        }
    }

    /**
     * Runs without the lock. Each receiver fix stops the fallback engine again. With no client,
     * the fix is discarded.
     */
    fun updatePosition(snapshot: RtkFixSnapshot) {
        receiverPositionReceived = true
        stopFallbackGga()
        client?.updatePosition(snapshot)
    }

    fun onRtkLinkState(state: RtkLinkState) {
        // Only an active link is torn down, so repeated "disconnected" reports cause no extra
        // callbacks.
        if (state.connectionState == "disconnected" && isActive()) {
            Log.i(CORS_MANAGER_TRACE_TAG, "cors linkedDisconnect reason=rtk_disconnected")
            disconnect()
        }
    }

    /**
     * Error or "disconnected" states count as inactive, so save, select and delete then skip the
     * reconnect path.
     */
    private fun isActive(): Boolean =
        linkState.connectionState in setOf("connecting", "connected", "reconnecting")

    fun validateProfile(profile: CorsProfile): CorsManagerError? {
        if (profile.name.isBlank()) {
            return CorsManagerError("CORS_NAME_REQUIRED", "请输入配置名称")
        }
        val host = profile.host
        if (profile.host.isBlank()) {
            return CorsManagerError("CORS_HOST_REQUIRED", "请输入 CORS 服务地址")
        }
        if (host.contains("://") ||
            host.contains('/') ||
            host.any { it.isWhitespace() || it.isISOControl() }
        ) {
            return CorsManagerError(
                "CORS_INVALID_HOST",
                "CORS 服务地址格式无效，请只填写主机名或 IP"
            )
        }
        if (profile.port !in 1..65535) {
            return CorsManagerError("CORS_INVALID_PORT", "CORS 端口无效")
        }
        if (profile.mountpoint.isBlank()) {
            return CorsManagerError("CORS_MOUNTPOINT_REQUIRED", "请输入挂载点")
        }
        if (profile.mountpoint.any { it.isWhitespace() || it.isISOControl() }) {
            return CorsManagerError("CORS_INVALID_MOUNTPOINT", "CORS 挂载点格式无效")
        }
        return null
    }

    // Feeds the phone's own location to the caster until the receiver reports a position.
    private fun startFallbackGga() {
        // One-second updates with no distance filter, and network positions allowed, so a coarse
        // fix can still be sent.
        ggaLocationEngine.start(
            context = appContext,
            options = LocationEngineOptions(
                intervalMs = 1_000L,
                minDistanceM = 0f,
                allowNetwork = true
            ),
            callback = object : LocationEngine.Callback {
                override fun onLocation(location: Location) {
                    // Drops locations that arrive after the first receiver fix, even if stop has
                    // not yet taken effect.
                    if (receiverPositionReceived) {
                        return
                    }
                    // The phone location is sent as a SINGLE fix, with each optional field null
                    // when Location lacks it.
                    client?.updatePosition(
                        RtkFixSnapshot(
                            latitude = location.latitude,
                            longitude = location.longitude,
                            altitude = if (location.hasAltitude()) location.altitude else null,
                            speedMetersPerSecond = if (location.hasSpeed()) location.speed.toDouble() else null,
                            headingDegrees = if (location.hasBearing()) location.bearing.toDouble() else null,
                            fixType = RtkFixType.SINGLE,
                            null,
                            null,
                            null,
                            null,
                            hAcc = if (location.hasAccuracy()) location.accuracy.toDouble() else null,
                            vAcc = if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else null,
                            null,
                            null,
                            null,
                            elapsedRealtimeNanos = location.elapsedRealtimeNanos,
                            timeMs = location.time
                        )
                    )
                }

                // Only positions matter here; status, errors and raw GNSS data are ignored.
                override fun onStatus(status: LocationEngineStatus) = Unit

                override fun onError(error: LocationEngineError) = Unit

                override fun onRawMeasurements(event: GnssMeasurementsEvent) = Unit

                override fun onNavigationMessage(message: GnssNavigationMessage) = Unit
            }
        )
    }

    /**
     * Called from connect, disconnect and each updatePosition, so it runs repeatedly while the
     * engine may already be stopped.
     */
    private fun stopFallbackGga() {
        ggaLocationEngine.stop()
    }
}
