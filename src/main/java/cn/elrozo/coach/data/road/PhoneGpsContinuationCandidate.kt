package cn.elrozo.coach.data.road

/**
 * 手机 GPS 录路线的接续候选。
 */
data class PhoneGpsContinuationCandidate(
    val newProjectStepId: String,
    val joinStepId: String,
    val sourceStepId: String,
    val sourceTrackIndex: Int,
    val projectName: String,
    val distanceMeters: Double,
    val directionDifferenceDegrees: Double?,
)
