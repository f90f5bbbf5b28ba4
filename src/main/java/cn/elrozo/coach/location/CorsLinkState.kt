package cn.elrozo.coach.location

/**
 * Snapshot of one NTRIP session; a fresh instance means disconnected with no profile and zero
 * counters. connectedAt is wall time in milliseconds.
 */
data class CorsLinkState(
    val connectionState: String = "disconnected",
    val profileId: String? = null,
    val profileName: String? = null,
    val connectedAt: Long? = null,
    val bytesReceived: Long = 0L,
    val bytesForwarded: Long = 0L,
    val framesForwarded: Long = 0L,
    val invalidFrames: Long = 0L,
    val errorCode: String? = null,
    val lastError: String? = null,
)
