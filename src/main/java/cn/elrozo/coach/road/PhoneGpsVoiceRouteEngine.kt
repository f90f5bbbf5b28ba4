/*
 * Runs a voice-guided route session as a state machine. Each input given to accept goes to one
 * handler, which changes the private progress fields and state and returns an update holding a
 * snapshot of the state plus any events the caller must act on. A route must be loaded before
 * start. GPS fixes then move through the automatic steps in order: an enabled step requests speech
 * and advances only when the matching SpeechCompleted arrives, while a disabled step advances at
 * once. When no automatic step remains, the session finishes directly, or waits for ManualFinish
 * if the route has exactly one manual finish step.
 */
package cn.elrozo.coach.road

import cn.elrozo.coach.data.road.PhoneGpsRouteStep
import cn.elrozo.coach.location.PhoneGpsMeasurement
import cn.elrozo.coach.location.phoneGpsDistanceMeters
import cn.elrozo.coach.road.PhoneGpsVoiceRouteEvent.VoicePlaybackFailed
import cn.elrozo.coach.road.PhoneGpsVoiceRouteEvent.VoiceRequested
import cn.elrozo.coach.road.PhoneGpsVoiceRouteEvent.VoiceRouteFinished
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.Abort
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.Destroy
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.GpsAvailable
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.GpsUnavailable
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.LoadRoute
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.ManualFinish
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.ManualProject
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.Pause
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.Resume
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.SpeechCompleted
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.SpeechError
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.SpeechStarted
import cn.elrozo.coach.road.PhoneGpsVoiceRouteInput.Start
import java.util.UUID
import kotlin.math.abs
import kotlin.math.min

class PhoneGpsVoiceRouteEngine(
    private val config: PhoneGpsVoiceRouteConfig = PhoneGpsVoiceRouteConfig(),
    private val idFactory: () -> String = { UUID.randomUUID().toString() },
) {
    // The state is never mutated in place; it is replaced by copies, and current() returns the
    // latest snapshot.
    private var state = PhoneGpsVoiceRouteState()
    private var pinnedRoute: PinnedPhoneGpsRoute? = null
    // This is a position in automaticSteps(), not in the full step list; once it equals that
    // list's size, no automatic step remains.
    private var nextAutomaticIndex = 0
    // Set together with pendingAutomaticUtterance in available and cleared together in
    // speechCompleted. While set, no further GPS matching happens, so at most one automatic
    // utterance is outstanding.
    private var pendingAutomaticStep: PhoneGpsRouteStep? = null
    private var pendingAutomaticUtterance: PhoneGpsVoiceUtterance? = null
    // Set only by manualFinish; its completion is the one speech path to FINISHED.
    private var pendingFinishUtterance: PhoneGpsVoiceUtterance? = null

    fun current(): PhoneGpsVoiceRouteState = state

    // An input that does not fit the current status returns the unchanged state with no events.
    // Only start and the missing-text check in available throw.
    fun accept(input: PhoneGpsVoiceRouteInput): PhoneGpsVoiceRouteUpdate = when (input) {
        is LoadRoute -> load(input.route)
        is Start -> start(input.sessionId)
        Pause -> pause()
        Resume -> resume()
        Abort -> abort()
        is GpsAvailable -> available(input.measurement)
        is GpsUnavailable -> unavailable(input.reason)
        is ManualProject -> manualProject(input.logicalProjectId)
        ManualFinish -> manualFinish()
        is SpeechStarted -> update()
        is SpeechCompleted -> speechCompleted(input.utteranceId)
        is SpeechError -> speechError(input)
        Destroy -> destroy()
    }

    // Works from any status, including a running session: progress and pending utterances are
    // dropped, and the fresh state object also clears the session ID, last fix and completed
    // steps.
    private fun load(route: PinnedPhoneGpsRoute): PhoneGpsVoiceRouteUpdate {
        pinnedRoute = route
        nextAutomaticIndex = 0
        pendingAutomaticStep = null
        pendingAutomaticUtterance = null
        pendingFinishUtterance = null
        state = PhoneGpsVoiceRouteState(
            status = PhoneGpsVoiceSessionStatus.READY,
            routeUuid = route.routeUuid,
            routeVersion = route.version,
            nextRouteStepId = automaticSteps().firstOrNull()?.routeStepId,
            nextOrder = automaticSteps().firstOrNull()?.order,
        )
        return update()
    }

    private fun start(sessionId: String): PhoneGpsVoiceRouteUpdate {
        // A blank ID throws IllegalArgumentException. No route, or a status other than READY,
        // FINISHED or ABORTED, throws IllegalStateException, so a new session starts only after
        // loading or after the previous one ended.
        require(sessionId.isNotBlank()) { "语音路考会话 ID 不能为空" }
        check(pinnedRoute != null) { "尚未加载正式手机 GPS 线路" }
        check(
            state.status == PhoneGpsVoiceSessionStatus.READY ||
                state.status == PhoneGpsVoiceSessionStatus.FINISHED ||
                state.status == PhoneGpsVoiceSessionStatus.ABORTED,
        ) { "当前状态不能开始新会话" }
        nextAutomaticIndex = 0
        pendingAutomaticStep = null
        pendingAutomaticUtterance = null
        pendingFinishUtterance = null
        // The last GPS fix is kept by the copy. Status becomes RUNNING even without a fix and
        // changes to WAITING_GPS only when GpsUnavailable arrives.
        state = state.copy(
            status = PhoneGpsVoiceSessionStatus.RUNNING,
            sessionId = sessionId,
            nextRouteStepId = automaticSteps().firstOrNull()?.routeStepId,
            nextOrder = automaticSteps().firstOrNull()?.order,
            completedRouteStepIds = emptySet(),
            activeProjectId = null,
            gpsUnavailableReason = "",
            pendingAutomaticUtteranceId = null,
            pendingFinishUtteranceId = null,
            message = "",
        )
        // A route with no automatic steps and no finish step finishes within this call.
        return completeWithoutManualFinishIfNeeded(emptyList())
    }

    private fun pause(): PhoneGpsVoiceRouteUpdate {
        // Only active states can pause. Pausing keeps the pending utterances, so a completion that
        // arrives while paused still advances the step. A speech error stays as it is, so resume
        // can replay the failed utterance.
        if (state.status !in setOf(
                PhoneGpsVoiceSessionStatus.RUNNING,
                PhoneGpsVoiceSessionStatus.WAITING_GPS,
            )
        ) {
            return update()
        }
        state = state.copy(
            status = PhoneGpsVoiceSessionStatus.PAUSED,
            message = "会话已暂停",
        )
        return update()
    }

    private fun resume(): PhoneGpsVoiceRouteUpdate {
        if (state.status == PhoneGpsVoiceSessionStatus.SPEECH_ERROR) {
            // An automatic utterance is replayed before a finish utterance. If neither is pending,
            // the status stays SPEECH_ERROR.
            val utterance = pendingAutomaticUtterance ?: pendingFinishUtterance ?: return update()
            // With no stored fix the session waits for GPS; otherwise it resumes running.
            val targetStatus = if (state.latestMeasurement == null) {
                PhoneGpsVoiceSessionStatus.WAITING_GPS
            } else {
                PhoneGpsVoiceSessionStatus.RUNNING
            }
            state = state.copy(status = targetStatus, message = "")
            // Replay the utterance that failed to play
            return update(listOf(requestEvent(utterance)))
        }
        if (state.status != PhoneGpsVoiceSessionStatus.PAUSED) return update()
        val targetStatus = if (state.latestMeasurement == null) {
            PhoneGpsVoiceSessionStatus.WAITING_GPS
        } else {
            PhoneGpsVoiceSessionStatus.RUNNING
        }
        state = state.copy(status = targetStatus, message = "")
        return update()
    }

    private fun abort(): PhoneGpsVoiceRouteUpdate {
        // Every status outside these three becomes ABORTED, including FINISHED. The step index is
        // left as it is, but start resets it.
        if (state.status == PhoneGpsVoiceSessionStatus.EMPTY ||
            state.status == PhoneGpsVoiceSessionStatus.READY ||
            state.status == PhoneGpsVoiceSessionStatus.DESTROYED
        ) {
            return update()
        }
        pendingAutomaticStep = null
        pendingAutomaticUtterance = null
        pendingFinishUtterance = null
        state = state.copy(
            status = PhoneGpsVoiceSessionStatus.ABORTED,
            pendingAutomaticUtteranceId = null,
            pendingFinishUtteranceId = null,
            message = "本次语音线路已中止",
        )
        return update()
    }

    private fun available(measurement: PhoneGpsMeasurement): PhoneGpsVoiceRouteUpdate {
        // The fix is stored in every status, so one received while paused decides whether resume
        // goes to RUNNING or WAITING_GPS.
        state = state.copy(latestMeasurement = measurement, gpsUnavailableReason = "")
        if (state.status == PhoneGpsVoiceSessionStatus.WAITING_GPS) {
            state = state.copy(status = PhoneGpsVoiceSessionStatus.RUNNING, message = "")
        }
        if (state.status != PhoneGpsVoiceSessionStatus.RUNNING || pendingAutomaticUtterance != null) {
            return update()
        }
        val step = automaticSteps().getOrNull(nextAutomaticIndex)
            ?: return completeWithoutManualFinishIfNeeded(emptyList())
        // A step without a location is never matched here, so GPS input alone does not move past
        // it.
        val anchor = step.location ?: return update()
        val distance = phoneGpsDistanceMeters(
            measurement.latitude,
            measurement.longitude,
            anchor.latitude,
            anchor.longitude,
        )
        // Capture radius grows with GPS inaccuracy but never beyond 30 m
        val dynamicRadius = maxOf(
            config.captureRadiusMeters,
            measurement.accuracyMeters,
            anchor.accuracyMeters,
        ).coerceAtMost(30.0)
        // Example: with a configured radius of 15 m, fix accuracy 22 m and anchor accuracy 5 m,
        // the radius is 22 m; a fix accuracy of 40 m is capped to 30 m. A non-finite distance is
        // rejected.
        if (!distance.isFinite() || distance > dynamicRadius ||
            !directionAllows(measurement.bearingDegrees, anchor.bearingDegrees)
        ) {
            return update()
        }
        // Silent steps report both events and advance with no speech request.
        if (!step.voice.enabled) {
            val events = listOf(
                PhoneGpsVoiceRouteEvent.SilentStepReached(step.routeStepId, step.order),
                PhoneGpsVoiceRouteEvent.RouteStepAdvanced(step.routeStepId, step.order),
            )
            advance(step)
            return completeWithoutManualFinishIfNeeded(events)
        }
        val text = step.voice.text.orEmpty().trim()
        // An enabled step whose trimmed text is empty throws IllegalStateException.
        check(text.isNotEmpty()) { "启用的语音步骤缺少文本" }
        val utterance = PhoneGpsVoiceUtterance(
            sessionId = state.sessionId,
            utteranceId = idFactory(),
            sourceType = PhoneGpsVoiceSourceType.AUTOMATIC,
            routeStepId = step.routeStepId,
            text = text,
        )
        // The step advances only when SpeechCompleted carries this utterance's ID.
        pendingAutomaticStep = step
        pendingAutomaticUtterance = utterance
        state = state.copy(pendingAutomaticUtteranceId = utterance.utteranceId)
        return update(listOf(VoiceRequested(utterance)))
    }

    private fun unavailable(reason: String): PhoneGpsVoiceRouteUpdate {
        // The fix is cleared in every status, but only RUNNING moves to WAITING_GPS, with the
        // reason shown as the message.
        state = state.copy(latestMeasurement = null, gpsUnavailableReason = reason)
        if (state.status == PhoneGpsVoiceSessionStatus.RUNNING) {
            state = state.copy(status = PhoneGpsVoiceSessionStatus.WAITING_GPS, message = reason)
        }
        return update()
    }

    // Works in any status once a route and a fix exist. The request changes no progress and stores
    // nothing, so its later completion falls through speechCompleted unchanged.
    private fun manualProject(logicalProjectId: String): PhoneGpsVoiceRouteUpdate {
        val route = pinnedRoute?.route ?: return update()
        val measurement = state.latestMeasurement ?: return update()
        val candidates = when {
            // The "project:" prefix matches anchors by project ID; the "voice:" prefix matches
            // standalone voice steps by step ID. Any other ID gives no candidates.
            logicalProjectId.startsWith("project:") ->
                route.routeSteps.filter {
                    it.type == "project_anchor" &&
                        "project:${it.projectId}" == logicalProjectId &&
                        it.location != null
                }

            logicalProjectId.startsWith("voice:") ->
                route.routeSteps.filter {
                    it.type == "standalone_voice" &&
                        "voice:${it.routeStepId}" == logicalProjectId &&
                        it.location != null
                }

            else -> emptyList()
        }
        // Nearest candidate wins; ties go to the earlier step
        val step = candidates.minWithOrNull(
            compareBy<PhoneGpsRouteStep> {
                // The filter above already excluded steps without a location.
                val location = requireNotNull(it.location)
                phoneGpsDistanceMeters(
                    measurement.latitude,
                    measurement.longitude,
                    location.latitude,
                    location.longitude,
                )
            }.thenBy { it.order },
        ) ?: return update()
        if (!step.voice.enabled || step.voice.text.isNullOrBlank()) return update()
        val utterance = PhoneGpsVoiceUtterance(
            sessionId = state.sessionId.ifBlank { "preview:${state.routeUuid}" },
            utteranceId = idFactory(),
            sourceType = PhoneGpsVoiceSourceType.MANUAL_PROJECT,
            routeStepId = step.routeStepId,
            text = step.voice.text.trim(),
        )
        return update(listOf(PhoneGpsVoiceRouteEvent.ManualVoiceRequested(utterance)))
    }

    private fun manualFinish(): PhoneGpsVoiceRouteUpdate {
        if (state.status != PhoneGpsVoiceSessionStatus.RUNNING &&
            state.status != PhoneGpsVoiceSessionStatus.WAITING_GPS
        ) {
            return update()
        }
        // Finishing is refused while automatic steps remain or an automatic utterance is still
        // pending.
        if (nextAutomaticIndex < automaticSteps().size || pendingAutomaticUtterance != null) {
            return update()
        }
        // With no single finish step, or with one that is disabled or has blank text, the session
        // finishes at once.
        val step = finishStep() ?: return finishNow()
        if (!step.voice.enabled || step.voice.text.isNullOrBlank()) {
            return finishNow()
        }
        // A repeated ManualFinish while the finish utterance is pending changes nothing.
        if (pendingFinishUtterance != null) return update()
        val utterance = PhoneGpsVoiceUtterance(
            sessionId = state.sessionId,
            utteranceId = idFactory(),
            sourceType = PhoneGpsVoiceSourceType.MANUAL_FINISH,
            routeStepId = step.routeStepId,
            text = step.voice.text.trim(),
        )
        pendingFinishUtterance = utterance
        state = state.copy(pendingFinishUtteranceId = utterance.utteranceId)
        return update(listOf(PhoneGpsVoiceRouteEvent.ManualFinishRequested(utterance)))
    }

    private fun speechCompleted(utteranceId: String): PhoneGpsVoiceRouteUpdate {
        // Status is not checked, so a matching completion advances even while paused. Unknown IDs,
        // and manual project IDs, fall through with no change.
        if (pendingAutomaticUtterance?.utteranceId == utteranceId) {
            val step = requireNotNull(pendingAutomaticStep)
            pendingAutomaticStep = null
            pendingAutomaticUtterance = null
            state = state.copy(pendingAutomaticUtteranceId = null, message = "")
            advance(step)
            return completeWithoutManualFinishIfNeeded(
                listOf(PhoneGpsVoiceRouteEvent.RouteStepAdvanced(step.routeStepId, step.order)),
            )
        }
        if (pendingFinishUtterance?.utteranceId == utteranceId) {
            pendingFinishUtterance = null
            state = state.copy(
                status = PhoneGpsVoiceSessionStatus.FINISHED,
                pendingFinishUtteranceId = null,
                message = "本次语音线路已完成",
            )
            return update(listOf(VoiceRouteFinished(state.sessionId)))
        }
        return update()
    }

    private fun speechError(input: SpeechError): PhoneGpsVoiceRouteUpdate {
        // The failure event is emitted for any ID, but the status changes only when a pending
        // utterance failed; manual project failures are only reported.
        val automatic = pendingAutomaticUtterance?.utteranceId == input.utteranceId
        val finish = pendingFinishUtterance?.utteranceId == input.utteranceId
        if (automatic || finish) {
            state = state.copy(
                status = PhoneGpsVoiceSessionStatus.SPEECH_ERROR,
                message = "本地语音播放异常，请重试",
            )
        }
        return update(
            listOf(
                VoicePlaybackFailed(
                    utteranceId = input.utteranceId,
                    automatic = automatic,
                    reason = input.reason,
                ),
            ),
        )
    }

    private fun destroy(): PhoneGpsVoiceRouteUpdate {
        pinnedRoute = null
        pendingAutomaticStep = null
        pendingAutomaticUtterance = null
        pendingFinishUtterance = null
        state = PhoneGpsVoiceRouteState(status = PhoneGpsVoiceSessionStatus.DESTROYED)
        return update()
    }

    // After a step is passed, the index moves on, the next step fields are recomputed, and the
    // step ID is added to the completed set.
    private fun advance(step: PhoneGpsRouteStep) {
        nextAutomaticIndex += 1
        val nextStep = automaticSteps().getOrNull(nextAutomaticIndex)
        val completed = state.completedRouteStepIds + step.routeStepId
        // A "start" anchor sets its project as active. An "end" or "point" anchor clears it only
        // for the same project: with project A active, an end anchor of B leaves A active.
        val activeProjectId = when (step.type) {
            "project_anchor" -> when (step.role) {
                "start" -> step.projectId
                "end", "point" -> if (state.activeProjectId == step.projectId) null else state.activeProjectId
                else -> state.activeProjectId
            }

            else -> state.activeProjectId
        }
        state = state.copy(
            nextRouteStepId = nextStep?.routeStepId,
            nextOrder = nextStep?.order,
            completedRouteStepIds = completed,
            activeProjectId = activeProjectId,
        )
    }

    private fun completeWithoutManualFinishIfNeeded(
        events: List<PhoneGpsVoiceRouteEvent>,
    ): PhoneGpsVoiceRouteUpdate {
        // Auto-finish needs all automatic steps passed, none pending, and no single finish step.
        if (nextAutomaticIndex < automaticSteps().size || pendingAutomaticUtterance != null || finishStep() != null) {
            return update(events)
        }
        state = state.copy(
            status = PhoneGpsVoiceSessionStatus.FINISHED,
            message = "本次语音线路已完成",
        )
        return update(events + VoiceRouteFinished(state.sessionId))
    }

    private fun finishNow(): PhoneGpsVoiceRouteUpdate {
        state = state.copy(status = PhoneGpsVoiceSessionStatus.FINISHED, message = "本次语音线路已完成")
        return update(listOf(PhoneGpsVoiceRouteEvent.VoiceRouteFinished(state.sessionId)))
    }

    private fun automaticSteps(): List<PhoneGpsRouteStep> =
        pinnedRoute?.route?.routeSteps.orEmpty().filterNot { it.type == "route_finish_manual" }

    private fun finishStep(): PhoneGpsRouteStep? =
        pinnedRoute?.route?.routeSteps.orEmpty().singleOrNull { it.type == "route_finish_manual" }

    // Maps the utterance's source type back to the request event that first carried it, so a
    // replay reaches the same handler.
    private fun requestEvent(
        utterance: PhoneGpsVoiceUtterance,
    ): PhoneGpsVoiceRouteEvent = when (utterance.sourceType) {
        PhoneGpsVoiceSourceType.AUTOMATIC -> VoiceRequested(utterance)
        PhoneGpsVoiceSourceType.MANUAL_FINISH -> PhoneGpsVoiceRouteEvent.ManualFinishRequested(utterance)
        else -> PhoneGpsVoiceRouteEvent.ManualVoiceRequested(utterance)
    }

    private fun directionAllows(current: Double?, anchor: Double?): Boolean {
        // A missing or non-finite heading on either side never blocks a match.
        if (current == null || anchor == null || !current.isFinite() || !anchor.isFinite()) return true
        // Signed heading difference normalized to [-180, 180)
        val delta = ((current - anchor + 540.0) % 360.0) - 180.0
        // The tolerance is capped at 180, so larger configured values accept every heading.
        return abs(delta) <= min(180.0, config.directionToleranceDegrees)
    }

    // Pairs the current state snapshot with the events produced by the handler that called it.
    private fun update(
        events: List<PhoneGpsVoiceRouteEvent> = emptyList(),
    ): PhoneGpsVoiceRouteUpdate = PhoneGpsVoiceRouteUpdate(state = state, events = events)
}
