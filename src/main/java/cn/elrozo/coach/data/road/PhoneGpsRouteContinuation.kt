/*
 * Lets a phone-GPS route be partly re-recorded and then joined back onto its old remainder. begin
 * stashes the old track and steps in continuationSource and starts an empty track; cancel puts
 * them back. findCandidate matches a newly recorded join step against saved project anchors by
 * distance and heading. stitch shifts the old track and steps after that anchor onto the join
 * point, appends them to the new recording and validates the result. A non-null continuationSource
 * marks a re-record in progress, so the order is begin, then findCandidate and stitch, or cancel.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.location.phoneGpsDistanceMeters

object PhoneGpsRouteContinuation {
    fun begin(route: PhoneGpsEditableRoute, thresholds: PhoneGpsContinuationThresholds, nowMs: Long): PhoneGpsEditableRoute {
        require(route.continuationSource == null) { "当前已在部分重采中" }
        require(route.trackPath.isNotEmpty()) { "旧线路没有连续轨迹，不能部分重采" }
        require(route.routeSteps.any { it.type == "project_anchor" }) { "旧线路没有考试项目，不能部分重采" }
        // Of the old steps, only the last manual finish marker is kept, renumbered to order 1, so
        // the new recording starts with just that marker.
        val markerSteps = route.routeSteps
            .filter { it.type == "route_finish_manual" }
            .takeLast(1)
            .map { it.copy(order = 1) }
        // The thresholds are copied into the source here, so every later candidate check uses the
        // limits in force when the re-record began.
        return route.copy(
            trackPath = emptyList(),
            routeSteps = markerSteps,
            continuationSource = PhoneGpsContinuationSource(
                route.trackPath,
                route.routeSteps,
                nowMs,
                thresholds.distanceMeters,
                thresholds.directionDegrees
            ),
            updatedAtMs = nowMs
        )
    }

    /**
     * Restoring the stashed track and steps throws away everything recorded since begin.
     */
    fun cancel(route: PhoneGpsEditableRoute, nowMs: Long): PhoneGpsEditableRoute {
        val source = requireNotNull(route.continuationSource) { "当前未进行部分重采" }
        return route.copy(
            trackPath = source.trackPath,
            routeSteps = source.routeSteps,
            continuationSource = null,
            updatedAtMs = nowMs
        )
    }

    /**
     * Returns null, rather than throwing, whenever a join is impossible: no re-record in progress,
     * an empty old track, an unknown step, a step without location, or no matching anchor.
     */
    fun findCandidate(route: PhoneGpsEditableRoute, joinStepId: String): PhoneGpsContinuationCandidate? {
        val source = route.continuationSource ?: return null
        if (source.trackPath.isEmpty()) return null
        // Steps are sorted by order so that lastOrNull below finds the project anchor closest
        // before a voice step.
        val steps = route.routeSteps.sortedBy { it.order }
        val joinStep = steps.firstOrNull { it.routeStepId == joinStepId } ?: return null
        val joinLocation = joinStep.location ?: return null
        // A voice step joins through the project anchor recorded before it
        val anchor = when (joinStep.type) {
            "project_anchor" -> joinStep
            "standalone_voice" -> steps.lastOrNull { it.order < joinStep.order && it.type == "project_anchor" }
            else -> null
        } ?: return null
        val thresholds = source.thresholds
        // Uses the join step's own bearing if it lies in [0, 360), else the heading of the new
        // track's last segment; it may still be null.
        val joinBearing = joinLocation.bearingDegrees.validBearing() ?: route.trackPath.endTangentBearing()
        val savedSteps = source.routeSteps.sortedBy { it.order }
        // Only saved anchors with the same itemId and role as the join anchor are considered; the
        // index is kept to look at the steps after each one.
        return savedSteps.withIndex().asSequence()
            .filter { (_, savedStep) ->
                savedStep.type == "project_anchor" &&
                    savedStep.itemId == anchor.itemId &&
                    savedStep.role == anchor.role &&
                    savedStep.location != null
            }
            .mapNotNull { (index, savedStep) ->
                if (savedSteps.drop(index + 1).none { it.location != null }) return@mapNotNull null
                val savedLocation = requireNotNull(savedStep.location)
                val distance = phoneGpsDistanceMeters(
                    joinLocation.latitude,
                    joinLocation.longitude,
                    savedLocation.latitude,
                    savedLocation.longitude
                )
                // The distance must be strictly below the threshold; NaN or infinite distances are
                // rejected too.
                if (!distance.isFinite() || distance >= thresholds.distanceMeters) return@mapNotNull null
                val closest = closestTrackIndex(source.trackPath, savedLocation.latitude, savedLocation.longitude)
                // If the anchor's nearest track point is the old track's last point, there is no
                // remainder to append.
                if (closest >= source.trackPath.lastIndex) return@mapNotNull null
                val savedBearing = savedLocation.bearingDegrees.validBearing() ?: tangentBearing(source.trackPath, closest)
                // Heading is checked only when both bearings are known; otherwise the candidate
                // passes with a null difference.
                val directionDifference = if (joinBearing != null && savedBearing != null) {
                    angleDifference(joinBearing, savedBearing)
                } else {
                    null
                }
                // For example, a join heading of 350 and a saved heading of 10 differ by 20
                // degrees, so the candidate passes with a 30-degree threshold.
                if (directionDifference != null && directionDifference >= thresholds.directionDegrees) return@mapNotNull null
                PhoneGpsContinuationCandidate(
                    anchor.routeStepId,
                    joinStep.routeStepId,
                    savedStep.routeStepId,
                    closest,
                    anchor.projectName ?: "",
                    distance,
                    directionDifference
                )
            }
            .minByOrNull { it.distanceMeters }
    }

    /**
     * Every candidate field is checked again against the current route, because steps may have
     * changed since detection; mismatches throw.
     */
    fun stitch(route: PhoneGpsEditableRoute, candidate: PhoneGpsContinuationCandidate, nowMs: Long): PhoneGpsEditableRoute {
        val source = requireNotNull(route.continuationSource) { "当前未进行部分重采" }
        val steps = route.routeSteps.sortedBy { it.order }
        val joinStep = checkNotNull(steps.firstOrNull { it.routeStepId == candidate.joinStepId }) { "接续点已变化，请重新检测" }
        val joinFact = requireNotNull(joinStep.location) { "接续点没有 GPS 坐标" }
        val newProjectStep = checkNotNull(steps.firstOrNull { it.routeStepId == candidate.newProjectStepId }) { "接续项目已变化，请重新检测" }
        val savedSteps = source.routeSteps.sortedBy { it.order }
        val savedProjectIndex = savedSteps.indexOfFirst { it.routeStepId == candidate.sourceStepId }
        require(savedProjectIndex >= 0) { "旧线路接续项目不存在" }
        val savedProjectStep = savedSteps[savedProjectIndex]
        require(savedProjectStep.itemId == newProjectStep.itemId && savedProjectStep.role == newProjectStep.role) {
            "接续项目已变化，请重新检测"
        }
        val sourceFact = checkNotNull(source.trackPath.getOrNull(candidate.sourceTrackIndex)) { "旧线路接续轨迹不存在" }
        // Shift the old remainder so that its join point lands on the new join point
        val deltaLatitude = joinFact.latitude - sourceFact.latitude
        val deltaLongitude = joinFact.longitude - sourceFact.longitude
        // The new track is made to end exactly at the join fact, so the shifted remainder starts
        // where the recording stops.
        val oldPrefix = ensureEndsAt(route.trackPath, joinFact)
        val translatedSuffix = source.trackPath.drop(candidate.sourceTrackIndex).map { point ->
            point.copy(latitude = point.latitude + deltaLatitude, longitude = point.longitude + deltaLongitude)
        }
        // The first shifted point coincides with the join point already ending the prefix, so it
        // is dropped; sequences are renumbered from 0.
        val merged = (oldPrefix + translatedSuffix.drop(1)).mapIndexed { index, point -> point.copy(sequence = index) }
        require(merged.size <= 20000) { "接续后连续轨迹点数超过上限" }

        val oldProjectId = savedProjectStep.projectId
        val duplicateProjectId = newProjectStep.projectId
        // Old steps after the matched anchor are carried over without their finish markers. Steps
        // that pointed at the old project id are relinked to the new project step's projectId, and
        // their locations get the same offset as the track.
        val suffixSteps = savedSteps
            .drop(savedProjectIndex + 1)
            .filter { it.type != "route_finish_manual" }
            .map { step ->
                val relinkedProject = if (oldProjectId != null && step.projectId == oldProjectId) duplicateProjectId else step.projectId
                step.copy(
                    projectId = relinkedProject,
                    location = step.location?.copy(
                        latitude = step.location.latitude + deltaLatitude,
                        longitude = step.location.longitude + deltaLongitude
                    )
                )
            }
        // The new recording's last finish marker wins; the old route's last one is used only if
        // the new recording has none.
        val finish = steps.filter { it.type == "route_finish_manual" }.takeLast(1)
            .ifEmpty { savedSteps.filter { it.type == "route_finish_manual" }.takeLast(1) }
        // Orders run 1..n: new non-finish steps first, then the carried-over steps, then at most
        // one finish marker.
        val nextSteps = (steps.filter { it.type != "route_finish_manual" } + suffixSteps + finish).mapIndexed { index, step ->
            step.copy(order = index + 1)
        }
        val next = route.copy(
            trackPath = merged,
            routeSteps = nextSteps,
            continuationSource = null,
            updatedAtMs = nowMs
        )
        // The stitched draft must pass the validator's requireValid check before it is returned.
        PhoneGpsRouteValidator.validateEditableDraft(next).requireValid()
        return next
    }

    /**
     * Equality is exact on both coordinates; otherwise a point is appended with sequence
     * points.size.
     */
    private fun ensureEndsAt(points: List<PhoneGpsTrackPoint>, location: PhoneGpsLocationFact): List<PhoneGpsTrackPoint> {
        val last = points.lastOrNull()
        if (last != null && last.latitude == location.latitude && last.longitude == location.longitude) return points
        return points + PhoneGpsTrackPoint(
            location.latitude,
            location.longitude,
            location.bearingDegrees,
            location.speedMetersPerSecond,
            location.timeMs,
            points.size
        )
    }

    /**
     * Linear scan by distance; an empty list gives 0, which callers must bounds-check.
     */
    fun closestTrackIndex(points: List<PhoneGpsTrackPoint>, latitude: Double, longitude: Double): Int {
        return points.indices.minByOrNull {
            phoneGpsDistanceMeters(latitude, longitude, points[it].latitude, points[it].longitude)
        } ?: 0
    }

    /**
     * Heading from the last earlier point at a different position to the end point; null with
     * fewer than two points or if all points coincide.
     */
    private fun List<PhoneGpsTrackPoint>.endTangentBearing(): Double? {
        if (size < 2) return null
        val end = last()
        for (i in lastIndex - 1 downTo 0) {
            val point = this[i]
            if (point.latitude != end.latitude || point.longitude != end.longitude) {
                return bearing(point.latitude, point.longitude, end.latitude, end.longitude)
            }
        }
        return null
    }

    /**
     * Returns null for an out-of-range index or when every point shares the origin's position.
     */
    fun tangentBearing(points: List<PhoneGpsTrackPoint>, index: Int): Double? {
        val origin = points.getOrNull(index) ?: return null
        // Prefer the direction towards the next distinct point, else from the previous one
        for (i in index + 1..points.lastIndex) {
            val point = points[i]
            if (origin.latitude != point.latitude || origin.longitude != point.longitude) {
                return bearing(origin.latitude, origin.longitude, point.latitude, point.longitude)
            }
        }
        for (i in index - 1 downTo 0) {
            val point = points[i]
            if (origin.latitude != point.latitude || origin.longitude != point.longitude) {
                return bearing(point.latitude, point.longitude, origin.latitude, origin.longitude)
            }
        }
        return null
    }

    /**
     * Accepts only finite bearings in [0, 360); negative or NaN bearings count as unknown.
     */
    private fun Double?.validBearing(): Double? {
        return this?.takeIf { it.isFinite() && it >= 0.0 && it < 360.0 }
    }

    /**
     * Gives the smaller angle between two bearings: 350 and 10 give 340 mod 360, folded to 20.
     */
    private fun angleDifference(first: Double, second: Double): Double {
        val difference = Math.abs(first - second) % 360.0
        return if (difference > 180.0) 360.0 - difference else difference
    }

    /**
     * Initial great-circle bearing, with 0 to the north and 90 to the east; adding 360 before the
     * modulo turns atan2's negative results into [0, 360).
     */
    private fun bearing(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double): Double {
        val fromLatRadians = Math.toRadians(fromLat)
        val toLatRadians = Math.toRadians(toLat)
        val deltaLngRadians = Math.toRadians(toLng - fromLng)
        val y = Math.sin(deltaLngRadians) * Math.cos(toLatRadians)
        val x = Math.cos(fromLatRadians) * Math.sin(toLatRadians) -
            Math.sin(fromLatRadians) * Math.cos(toLatRadians) * Math.cos(deltaLngRadians)
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0
    }
}
