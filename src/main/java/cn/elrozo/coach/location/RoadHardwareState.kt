/*
 * Holds one immutable snapshot of road hardware: phone GPS, RTK fix, satellites and Bluetooth
 * devices, the CORS link and profiles, and the chosen location sample. The derived properties read
 * the selection snapshot, so the active coordinate, source and exam usability follow
 * selection.currentSample rather than the raw GPS fields. Diagnostics gather link, fix and CORS
 * counters into one object.
 */
package cn.elrozo.coach.location

/**
 * Defaults describe an idle state: location off, no fixes, and a phone-GPS-only policy waiting for
 * GPS with no current sample.
 */
data class RoadHardwareState(
    val locationRunning: Boolean = false,
    val gpsLocation: Wgs84Coordinate? = null,
    val gpsSpeedMetersPerSecond: Float? = null,
    val gpsBearingDegrees: Float? = null,
    val gpsElapsedRealtimeNanos: Long? = null,
    val gpsStatus: LocationEngineStatus? = null,
    val phoneGps: PhoneGpsAdapterSnapshot = PhoneGpsAdapterSnapshot(),
    val rtkFix: RtkFixSnapshot? = null,
    val rtkSatellites: List<RtkSatelliteInfo> = emptyList(),
    val rtkLinkState: RtkLinkState = RtkLinkState(),
    val corsProfiles: List<CorsProfile> = emptyList(),
    val corsLinkState: CorsLinkState = CorsLinkState(),
    val rtkDevices: List<RtkBluetoothDevice> = emptyList(),
    val rtkDeviceScanRunning: Boolean = false,
    val selection: LocationSelectionSnapshot = LocationSelectionSnapshot(
        policy = LocationSourcePolicy.PHONE_GPS_ONLY,
        status = LocationSelectionStatus(
            state = LocationSelectionState.WAITING_GPS,
            reason = "等待手机 GPS",
        ),
        currentSample = null,
    ),
    val phoneMotionSensors: PhoneMotionSensorCapabilities? = null,
    val message: String = "",
) {
    /**
     * Builds a coordinate from the selected sample and narrows its accuracy to Float. It is null
     * when no sample is selected.
     */
    val activeCoordinate: Wgs84Coordinate?
        get() = selection.currentSample?.let {
            Wgs84Coordinate(it.latitude, it.longitude, it.accuracyMeters?.toFloat())
        }

    /**
     * Shows a dash when no sample is selected.
     */
    val activeSource: String
        get() = selection.currentSample?.source?.name ?: "—"

    /**
     * False when there is no current sample, since null never equals TRACK_AND_PROJECT.
     */
    val examCoordinateUsable: Boolean
        get() = selection.currentSample?.usage == LocationSampleUsage.TRACK_AND_PROJECT

    val forcePhoneGps: Boolean
        get() = selection.policy == LocationSourcePolicy.PHONE_GPS_ONLY

    /** 无 GPS 定位，或仅用手机 GPS 时尚无当前样本。 */
    val gpsLost: Boolean
        get() = gpsLocation == null || selection.policy == LocationSourcePolicy.PHONE_GPS_ONLY && selection.currentSample == null

    /**
     * Built fresh on each read from the current link, fix, satellite and CORS fields.
     */
    val diagnostics: RtkDiagnosticsSnapshot
        get() = RtkDiagnosticsSnapshot(
            linkState = rtkLinkState,
            rawFix = rtkFix,
            satellites = rtkSatellites,
            selection = selection,
            corsConnectionState = corsLinkState.connectionState,
            corsBytesReceived = corsLinkState.bytesReceived,
            corsFramesForwarded = corsLinkState.framesForwarded,
            corsLastError = corsLinkState.lastError,
        )
}
