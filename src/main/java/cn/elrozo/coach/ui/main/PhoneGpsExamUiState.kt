/*
 * Holds one immutable snapshot of the phone-GPS exam screen: the chosen student, exam field and
 * route, speech and GPS readiness, voice-engine state, lighting data, elapsed time, distance and a
 * message. Two derived properties decide whether a session may start: startGateMessage checks the
 * preconditions in a fixed order and yields the first unmet reason, and canStart combines that
 * with the engine status. The defaults describe a screen that is loading with nothing selected.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsExamCity
import cn.elrozo.coach.data.road.PhoneGpsExamDirectory
import cn.elrozo.coach.data.road.PhoneGpsExamField
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary
import cn.elrozo.coach.data.road.RandomLightItem
import cn.elrozo.coach.data.student.BoundStudent
import cn.elrozo.coach.location.AdministrativeResolution
import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot
import cn.elrozo.coach.location.PhoneGpsAvailabilityState
import cn.elrozo.coach.road.PhoneGpsExamDisplay
import cn.elrozo.coach.road.PhoneGpsVoiceRouteState
import cn.elrozo.coach.road.PhoneGpsVoiceSessionStatus
import cn.elrozo.coach.road.PinnedPhoneGpsRoute
import cn.elrozo.coach.speech.LocalSpeechCapability

data class PhoneGpsExamUiState(
    val loading: Boolean = true,
    val students: List<BoundStudent> = emptyList(),
    val selectedStudent: BoundStudent? = null,
    val cities: List<PhoneGpsExamCity> = emptyList(),
    val directory: PhoneGpsExamDirectory? = null,
    val selectedField: PhoneGpsExamField? = null,
    val routes: List<PhoneGpsRouteSummary> = emptyList(),
    val selectedRouteSummary: PhoneGpsRouteSummary? = null,
    val pinnedRoute: PinnedPhoneGpsRoute? = null,
    val speech: LocalSpeechCapability = LocalSpeechCapability(),
    val gps: PhoneGpsAdapterSnapshot = PhoneGpsAdapterSnapshot(),
    val engine: PhoneGpsVoiceRouteState = PhoneGpsVoiceRouteState(),
    val display: PhoneGpsExamDisplay = PhoneGpsExamDisplay(emptyList(), emptyList()),
    val trackEnabled: Boolean = false,
    val lightingEnabled: Boolean = false,
    val lightingLoading: Boolean = false,
    val lights: List<RandomLightItem> = emptyList(),
    val elapsedMs: Long = 0L,
    val distanceMeters: Double = 0.0,
    val locatingCity: Boolean = false,
    val resolvedAdministrative: AdministrativeResolution? = null,
    val usagePendingCount: Int = 0,
    val message: String = "",
) {
    /**
     * Only the first failing check is reported, so with neither a student nor a field chosen the
     * student prompt is shown; an empty string means every check passed.
     */
    val startGateMessage: String
        get() = when {
            selectedStudent == null -> "请先选择绑定学员"
            selectedField == null -> "请先选择考场"
            pinnedRoute == null -> "请先选择并校验正式线路"
            // Uses the speech component's own message, falling back to fixed text when that
            // message is blank.
            !speech.ready -> speech.message.ifBlank { "中文离线语音尚未就绪" }
            // Blocks both when GPS is not AVAILABLE and when it is available but has no
            // measurement yet, showing gps.reason in either case.
            gps.state != PhoneGpsAvailabilityState.AVAILABLE || gps.measurement == null -> gps.reason
            // Lighting only blocks a start while enabled; turning it off skips this check.
            lightingEnabled && (lightingLoading || lights.isEmpty()) -> "灯光数据尚未就绪，可关闭灯光后开始"
            else -> ""
        }

    /**
     * Passing every precondition is not enough: the engine must also be READY, FINISHED or
     * ABORTED, so any other status prevents a new start.
     */
    val canStart: Boolean
        get() = startGateMessage.isBlank() && engine.status in setOf(
            PhoneGpsVoiceSessionStatus.READY,
            PhoneGpsVoiceSessionStatus.FINISHED,
            PhoneGpsVoiceSessionStatus.ABORTED,
        )
}
