/*
 * Gathers the GPS collection UI's state into one immutable value: route summaries, the route open
 * for editing, project items with their loading flags, the adapter snapshot with the derived
 * display position, accuracy, trail, motion and heading, anchor selection, inline editing, busy
 * flags, messages, validation results, corrupt draft file names and continuation settings. Every
 * field has a default, so a no-argument instance is the starting state, and other states come from
 * copy with changed fields.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsContinuationCandidate
import cn.elrozo.coach.data.road.PhoneGpsContinuationThresholds
import cn.elrozo.coach.data.road.PhoneGpsEditableRoute
import cn.elrozo.coach.data.road.PhoneGpsLocationFact
import cn.elrozo.coach.data.road.PhoneGpsRouteSummary
import cn.elrozo.coach.data.road.RoadProjectItem
import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot
import cn.elrozo.coach.location.PhoneGpsDisplayMotionState
import cn.elrozo.coach.location.PhoneGpsDisplayReason
import cn.elrozo.coach.location.PhoneGpsMeasurement

/**
 * With the defaults, motion is WAITING and the reason is WAITING_FIRST_FIX, with no display
 * measurement, accuracy or direction, and anchorFocusRequest at 0. As a data class, equals
 * compares every field, so two states that differ only in anchorFocusRequest are unequal.
 */
data class PhoneGpsCollectionUiState(
    val summaries: List<PhoneGpsRouteSummary> = emptyList(),
    val activeRoute: PhoneGpsEditableRoute? = null,
    val projectItems: List<RoadProjectItem> = emptyList(),
    val projectItemsLoading: Boolean = false,
    val projectItemsLoaded: Boolean = false,
    val projectMessage: String = "",
    val gps: PhoneGpsAdapterSnapshot = PhoneGpsAdapterSnapshot(),
    val displayMeasurement: PhoneGpsMeasurement? = null,
    val displayAccuracyMeters: Double? = null,
    val displayTrailSegments: List<List<PhoneGpsMeasurement>> = emptyList(),
    val displayMotionState: PhoneGpsDisplayMotionState = PhoneGpsDisplayMotionState.WAITING,
    val displayDirectionDegrees: Double? = null,
    val displayReason: PhoneGpsDisplayReason = PhoneGpsDisplayReason.WAITING_FIRST_FIX,
    val displayAnchors: Map<String, PhoneGpsLocationFact> = emptyMap(),
    val selectedAnchorStepId: String? = null,
    val anchorFocusRequest: Long = 0L,
    val inlineEdit: PhoneGpsInlineEditState? = null,
    val loading: Boolean = false,
    val submitting: Boolean = false,
    val message: String = "",
    val createdRouteUuid: String? = null,
    val deletedRouteUuid: String? = null,
    val validationIssues: List<String> = emptyList(),
    val validationStepId: String? = null,
    val corruptDraftFiles: List<String> = emptyList(),
    val continuationThresholds: PhoneGpsContinuationThresholds = PhoneGpsContinuationThresholds(),
    val continuationCandidate: PhoneGpsContinuationCandidate? = null,
)
