/*
 * Immutable phone GPS status with state, optional measurement, rejection details and timestamp;
 * the defaults describe waiting for a first fix with grade UNAVAILABLE.
 */
package cn.elrozo.coach.location

data class PhoneGpsAdapterSnapshot(
    val state: PhoneGpsAvailabilityState = PhoneGpsAvailabilityState.WAITING_INITIAL_FIX,
    val measurement: PhoneGpsMeasurement? = null,
    val diagnostics: PhoneGpsDiagnosticsSnapshot? = null,
    val rejectionCode: PhoneGpsRejectionCode? = null,
    val reason: String = "正在获取手机 GPS 定位",
    val episodeId: String? = null,
    val accuracyGrade: PhoneGpsAccuracyGrade = PhoneGpsAccuracyGrade.UNAVAILABLE,
    val updatedElapsedRealtimeNanos: Long = 0L
) {
    /**
     * Both must hold, so an AVAILABLE state with a null measurement still reports false.
     */
    val available: Boolean get() = state == PhoneGpsAvailabilityState.AVAILABLE && measurement != null
}
