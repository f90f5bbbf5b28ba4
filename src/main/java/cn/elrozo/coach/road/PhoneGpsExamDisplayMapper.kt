/*
 * Turns a final route and the current voice session state into display data. Route steps are
 * sorted by order and grouped into logical projects, each with a status derived from completed,
 * active and next step ids. Separately, every step with a location becomes a track anchor.
 */
package cn.elrozo.coach.road

import cn.elrozo.coach.data.road.PhoneGpsFinalRoute
import cn.elrozo.coach.data.road.PhoneGpsRouteStep

object PhoneGpsExamDisplayMapper {
    fun map(
        route: PhoneGpsFinalRoute,
        state: PhoneGpsVoiceRouteState = PhoneGpsVoiceRouteState(),
    ): PhoneGpsExamDisplay {
        // Step ids counted as done; a group's completed count is how many of its step ids appear
        // here.
        val completed = state.completedRouteStepIds
        // Steps of one project share a group; voice and finish steps each form their own group.
        val grouped = route.routeSteps
            .sortedBy { it.order }
            .mapNotNull { step ->
                val key = when (step.type) {
                    "project_anchor" -> "project:${step.projectId}"
                    "standalone_voice" -> "voice:${step.routeStepId}"
                    "route_finish_manual" -> "finish:${step.routeStepId}"
                    else -> null
                } ?: return@mapNotNull null
                // Steps whose type matched no case got a null key and were dropped, so they join
                // no group, though they can still yield an anchor below.
                key to step
            }
            .groupBy({ it.first }, { it.second })

        // Each group becomes one project; its first step, the lowest order, supplies kind, name,
        // ids and firstOrder.
        val projects = grouped.map { (key, items) ->
            val first = items.sortedBy { it.order }.first()
            val completedCount = items.count { it.routeStepId in completed }
            // Branches are tried in order and the first match wins; e.g. a three-step project with
            // one step completed is ACTIVE, and with all three completed it is COMPLETED.
            val status = when {
                // Finish groups are excluded here, so completed ids alone never mark them
                // COMPLETED.
                completedCount == items.size && first.type != "route_finish_manual" ->
                    PhoneGpsLogicalProjectStatus.COMPLETED
                completedCount > 0 ||
                    (first.projectId != null && state.activeProjectId == first.projectId) ->
                    PhoneGpsLogicalProjectStatus.ACTIVE
                state.nextRouteStepId in items.map { it.routeStepId } ->
                    PhoneGpsLogicalProjectStatus.ACTIVE
                // Reached only when no earlier branch matched, so a finish group whose step is
                // completed or next stays ACTIVE.
                state.status == PhoneGpsVoiceSessionStatus.FINISHED &&
                    first.type == "route_finish_manual" ->
                    PhoneGpsLogicalProjectStatus.COMPLETED
                else -> PhoneGpsLogicalProjectStatus.PENDING
            }
            PhoneGpsLogicalProject(
                logicalId = key,
                kind = when (first.type) {
                    "project_anchor" -> PhoneGpsLogicalProjectKind.PROJECT
                    "standalone_voice" -> PhoneGpsLogicalProjectKind.STANDALONE_VOICE
                    else -> PhoneGpsLogicalProjectKind.MANUAL_FINISH
                },
                firstOrder = first.order,
                itemId = first.itemId,
                projectId = first.projectId,
                name = when (first.type) {
                    "project_anchor" -> first.projectName.orEmpty()
                    "standalone_voice" -> first.voice.text.orEmpty().ifBlank { "道路提示" }
                    else -> "线路结束"
                },
                routeSteps = items,
                voiceEnabled = items.any { it.voice.enabled },
                status = status,
                currentRole = items.firstOrNull {
                    // Role of the group's step that is next, or null when the next step lies in
                    // another group.
                    it.routeStepId == state.nextRouteStepId
                }?.role,
            )
        }.sortedBy { it.firstOrder }

        // Anchors come from every step with a location, whatever its type, in step order.
        val anchors = route.routeSteps
            .sortedBy { it.order }
            .mapNotNull { step ->
                val location = step.location ?: return@mapNotNull null
                PhoneGpsTrackAnchor(
                    routeStepId = step.routeStepId,
                    order = step.order,
                    latitude = location.latitude,
                    longitude = location.longitude,
                    bearingDegrees = location.bearingDegrees,
                )
            }
        return PhoneGpsExamDisplay(projects, anchors)
    }
}
