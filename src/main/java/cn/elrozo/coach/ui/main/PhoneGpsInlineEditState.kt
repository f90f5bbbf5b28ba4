/*
 * Holds one inline step edit: its source step, optional project, original and target item ids,
 * working steps and selection, and an optional recapture candidate.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsRouteStep

data class PhoneGpsInlineEditState(
    val sourceStepId: String,
    val projectId: String?,
    val originalType: String,
    val originalItemId: Int?,
    val targetItemId: Int?,
    val targetProjectMode: String?,
    val steps: List<PhoneGpsRouteStep>,
    val selectedStepId: String?,
    val recaptureCandidate: PhoneGpsRecaptureCandidate? = null,
    val message: String = "",
) {
    val isProject: Boolean get() = projectId != null
    /**
     * Needs a non-empty step list in which every step is unassigned_gps, with no project set.
     */
    val isUnassignedGps: Boolean get() = originalType == "unassigned_gps" && projectId == null && steps.isNotEmpty() &&
        steps.all { it.type == "unassigned_gps" }
    val canChooseAssociation: Boolean get() = originalType == "unassigned_gps"
    val isRouteFinish: Boolean get() = originalType == "route_finish_manual"
}
