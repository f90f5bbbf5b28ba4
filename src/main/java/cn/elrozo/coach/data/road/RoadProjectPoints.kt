/*
 * Groups a project's start, broadcast and end points.
 */
package cn.elrozo.coach.data.road

data class RoadProjectPoints(
  val start: RoadFeaturePoint?,
  val broadcast: RoadFeaturePoint?,
  val end: RoadFeaturePoint?,
  val legacySinglePoint: Boolean,
) {
  /**
   * Broadcast is optional; legacy single-point projects count as complete with no points.
   */
  val complete: Boolean get() = legacySinglePoint || (start != null && end != null)
}
