/*
 * Immutable anchor record holding a press time in two units plus a target time; flags default
 * false, and the project and role links default to null.
 */
package cn.elrozo.coach.data.road

data class RoadAnchor(
    val id: String,
    val pressElapsedRealtimeNanos: Long,
    val pressTimeMs: Long,
    val targetTimeMs: Long,
    val automaticStart: Boolean = false,
    val manuallyAdjusted: Boolean = false,
    val projectClientId: String? = null,
    val pointRole: String? = null
)
