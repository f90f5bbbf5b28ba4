/*
 * One selection outcome: a state and a required reason, with optional source, quality and usage,
 * plus confirmed and required epoch counts that both default to zero.
 */
package cn.elrozo.coach.location

data class LocationSelectionStatus(
    val state: LocationSelectionState,
    val selectedSource: LocationSampleSource? = null,
    val quality: LocationSampleQuality? = null,
    val usage: LocationSampleUsage? = null,
    val reason: String,
    val confirmedEpochs: Int = 0,
    val requiredEpochs: Int = 0,
)
