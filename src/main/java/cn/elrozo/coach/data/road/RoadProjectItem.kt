/*
 * Describes one road project; function name, middle text and delay distances are optional.
 */
package cn.elrozo.coach.data.road

data class RoadProjectItem(
  val id: String,
  val name: String,
  val functionName: String = "",
  val startText: String,
  val middleText: String = "",
  val endText: String,
  val middleDelayedMeters: Double? = null,
  val endDelayedMeters: Double? = null,
)
