/*
 * Holds a proposed replacement location fact for one route step, beside the original.
 */
package cn.elrozo.coach.ui.main

import cn.elrozo.coach.data.road.PhoneGpsLocationFact

data class PhoneGpsRecaptureCandidate(
    val routeStepId: String,
    val original: PhoneGpsLocationFact,
    val replacement: PhoneGpsLocationFact,
)
