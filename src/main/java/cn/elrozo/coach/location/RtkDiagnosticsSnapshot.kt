/*
 * Bundles RTK diagnostics into one immutable value: link state, raw fix, satellites, location
 * selection and CORS stream counters, with defaults for an idle, disconnected link.
 */
package cn.elrozo.coach.location

data class RtkDiagnosticsSnapshot(
    val linkState: RtkLinkState = RtkLinkState(),
    val rawFix: RtkFixSnapshot? = null,
    val satellites: List<RtkSatelliteInfo> = emptyList(),
    val selection: LocationSelectionSnapshot? = null,
    val corsConnectionState: String = "disconnected",
    val corsBytesReceived: Long = 0L,
    val corsFramesForwarded: Long = 0L,
    val corsLastError: String? = null
)
