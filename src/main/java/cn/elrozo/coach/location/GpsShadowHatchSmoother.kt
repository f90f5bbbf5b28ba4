/*
 * Smooths pseudoranges per signal with a Hatch filter, which carries the previous estimate forward
 * by the change in accumulated delta range. State lives in a map keyed by constellation, svid and
 * carrier frequency, so each signal's calls must come in time order. A signal's state is dropped
 * when its ADR is not valid, is reset or cycle-slipped, or lacks a positive uncertainty. It is
 * restarted when the hardware clock discontinuity count changes.
 */
package cn.elrozo.coach.location

import android.location.GnssMeasurement

internal class GpsShadowHatchSmoother : GpsShadowPseudorangeSmoother {
    private val stateBySignal = mutableMapOf<String, HatchState>()

    override fun smooth(
        measurement: GpsShadowMeasurement,
        pseudorangeMeters: Double,
    ): GpsShadowSmoothingResult {
        val signalKey = measurement.signalKey()
        val adrState = measurement.accumulatedDeltaRangeState
        val adrMeters = measurement.accumulatedDeltaRangeMeters
        val adrUncertaintyMeters = measurement.accumulatedDeltaRangeUncertaintyMeters
        val usable = adrState != null &&
            adrState and GnssMeasurement.ADR_STATE_VALID != 0 &&
            adrState and GnssMeasurement.ADR_STATE_RESET == 0 &&
            adrState and GnssMeasurement.ADR_STATE_CYCLE_SLIP == 0 &&
            adrMeters != null &&
            adrUncertaintyMeters != null &&
            adrUncertaintyMeters > 0.0

        // A measurement without a carrier frequency has no key, so it is never smoothed and no
        // state is kept for it.
        if (signalKey == null || !usable) {
            signalKey?.let { stateBySignal.remove(it) }
            return GpsShadowSmoothingResult(pseudorangeMeters, hatchSmoothed = false, hatchWindowCount = 0)
        }

        val previous = stateBySignal[signalKey]
        // If either count is unknown, the observation is treated as continuing the same set.
        val sameHardwareClockObservationSet = previous?.hardwareClockDiscontinuityCount == null ||
            measurement.hardwareClockDiscontinuityCount == null ||
            previous.hardwareClockDiscontinuityCount == measurement.hardwareClockDiscontinuityCount
        if (previous == null || !sameHardwareClockObservationSet) {
            stateBySignal[signalKey] = HatchState(
                count = 1,
                smoothedPseudorangeMeters = pseudorangeMeters,
                accumulatedDeltaRangeMeters = adrMeters,
                hardwareClockDiscontinuityCount = measurement.hardwareClockDiscontinuityCount,
            )
            return GpsShadowSmoothingResult(pseudorangeMeters, hatchSmoothed = false, hatchWindowCount = 1)
        }

        // Hatch filter: blend the new pseudorange with the previous estimate propagated by the carrier phase change.
        val count = (previous.count + 1).coerceAtMost(MAX_SMOOTHING_WINDOW)
        val predictedPseudorange =
            previous.smoothedPseudorangeMeters + adrMeters - previous.accumulatedDeltaRangeMeters
        // For example, count 3, predicted 1000.3 and measured 1001.2 give 1001.2/3 + 1000.3*2/3 =
        // 1000.6.
        val smoothed =
            (pseudorangeMeters / count) + (predictedPseudorange * (count - 1) / count)
        stateBySignal[signalKey] = HatchState(
            count = count,
            smoothedPseudorangeMeters = smoothed,
            accumulatedDeltaRangeMeters = adrMeters,
            hardwareClockDiscontinuityCount = measurement.hardwareClockDiscontinuityCount,
        )
        return GpsShadowSmoothingResult(smoothed, hatchSmoothed = true, hatchWindowCount = count)
    }

    private fun GpsShadowMeasurement.signalKey(): String? =
        carrierFrequencyHz?.let { "$constellationType:$svid:$it" }

    private companion object {
        const val MAX_SMOOTHING_WINDOW = 100
    }
}
