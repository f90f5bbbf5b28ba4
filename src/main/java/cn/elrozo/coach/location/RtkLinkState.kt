/*
 * Holds an immutable snapshot of an RTK receiver link: connection details, receiver identity, NMEA
 * fix data, solution, RTCM, interference and heading statuses, byte counters and last error.
 */
package cn.elrozo.coach.location

/**
 * With no arguments this is a disconnected state, with zero byte counts, no RTCM statuses, and
 * null or false elsewhere.
 */
data class RtkLinkState(
    val connectionState: String = "disconnected",
    val transport: String? = null,
    val deviceName: String? = null,
    val deviceAddress: String? = null,
    val receiverModel: String? = null,
    val firmwareVersion: String? = null,
    val authorization: String? = null,
    val productSerialNumber: String? = null,
    val boardId: String? = null,
    val firmwareCompileDate: String? = null,
    val receiverMode: String? = null,
    val receiverSignalGroup: Int? = null,
    val nmeaGgaReceived: Boolean = false,
    val nmeaFixQuality: Int? = null,
    val nmeaSatelliteCount: Int? = null,
    val rtkSolutionStatus: RtkSolutionStatus? = null,
    val rtcmMessageStatuses: List<RtkRtcmMessageStatus> = emptyList(),
    val interferenceStatus: RtkInterferenceStatus? = null,
    val headingStatus: RtkHeadingStatus? = null,
    val connectedAt: Long? = null,
    val bytesRead: Long = 0L,
    val bytesWritten: Long = 0L,
    val lastError: String? = null
)
