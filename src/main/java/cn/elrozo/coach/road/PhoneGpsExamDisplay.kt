/*
 * Mapper output pairing ordered logical project groups with located route track anchors.
 */
package cn.elrozo.coach.road

data class PhoneGpsExamDisplay(
    val projects: List<PhoneGpsLogicalProject>,
    val trackAnchors: List<PhoneGpsTrackAnchor>,
)
