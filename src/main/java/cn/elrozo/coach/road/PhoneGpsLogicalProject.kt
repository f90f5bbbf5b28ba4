/*
 * One display group of route steps, with its sort position, label, voice flag, derived status and
 * the role of its next step.
 */
package cn.elrozo.coach.road

import cn.elrozo.coach.data.road.PhoneGpsRouteStep

data class PhoneGpsLogicalProject(
    val logicalId: String,
    val kind: PhoneGpsLogicalProjectKind,
    val firstOrder: Int,
    val itemId: Int? = null,
    val projectId: String? = null,
    val name: String,
    val routeSteps: List<PhoneGpsRouteStep>,
    val voiceEnabled: Boolean,
    val status: PhoneGpsLogicalProjectStatus,
    val currentRole: String? = null,
)
