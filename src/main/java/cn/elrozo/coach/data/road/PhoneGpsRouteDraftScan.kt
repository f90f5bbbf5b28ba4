/*
 * Scan result: editable routes plus names of corrupt files, empty by default.
 */
package cn.elrozo.coach.data.road

data class PhoneGpsRouteDraftScan(
  val routes: List<PhoneGpsEditableRoute>,
  val corruptFiles: List<String> = emptyList(),
)
