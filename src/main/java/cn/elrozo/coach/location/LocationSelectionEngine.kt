package cn.elrozo.coach.location

import android.location.Location
import android.os.SystemClock

/**
 * Chooses one accepted sample from the RTK receiver and the phone GPS under the current policy,
 * using the thresholds of TrackSamplingOptions, and numbers the samples that enter the track.
 *
 * trackSampleSequence grows by one for each new track sample (at most maxSamplesPerSecond, and
 * only after moving stationaryDistanceMeters), so consumers can spot lost events by a gap.
 * trackSegmentSequence grows whenever the track cannot continue: after an unavailable period, on a
 * source change, or on a jump longer than maxTrackJumpMeters. Every update returns the snapshot
 * for the state after it.
 */
class LocationSelectionEngine(
    private val options: TrackSamplingOptions,
    private val nowNanos: () -> Long = SystemClock::elapsedRealtimeNanos,
) {
    private var policy = LocationSourcePolicy.PHONE_GPS_ONLY
    private var rtkFix: RtkFixSnapshot? = null
    private var rtkConnected = false
    private var confirmedEpochs = 0
    private var phoneSample: PhoneGpsSample? = null

    private var currentSample: AcceptedLocationSample? = null
    private var lastTrackSample: AcceptedLocationSample? = null
    private var segmentOpen = false
    private var trackSampleSequence = 0L
    private var trackSegmentSequence = 0L

    @Synchronized
    fun setPolicy(policy: LocationSourcePolicy): LocationSelectionSnapshot {
        // A policy change never joins the track across the switch.
        if (this.policy != policy) segmentOpen = false
        this.policy = policy
        return select()
    }

    /**
     * Each new receiver epoch counts toward the required fixed epochs; any epoch that is not FIX
     * starts the count again.
     */
    @Synchronized
    fun updateRtk(fix: RtkFixSnapshot): LocationSelectionSnapshot {
        confirmedEpochs = if (fix.fixType == RtkFixType.FIX) {
            minOf(confirmedEpochs + 1, options.requiredRtkEpochs)
        } else {
            0
        }
        rtkFix = fix
        return select()
    }

    /**
     * A link that goes down drops the last fix and the epoch count, so a fix from an earlier link
     * is never used again.
     */
    @Synchronized
    fun updateRtkLink(connected: Boolean): LocationSelectionSnapshot {
        rtkConnected = connected
        if (!connected) {
            rtkFix = null
            confirmedEpochs = 0
        }
        return select()
    }

    @Synchronized
    fun updatePhoneGps(sample: PhoneGpsSample): LocationSelectionSnapshot {
        phoneSample = sample
        return select()
    }

    @Synchronized
    fun clearPhoneGps(): LocationSelectionSnapshot {
        phoneSample = null
        return select()
    }

    /**
     * Re-evaluates with the current time, so samples older than sampleFreshnessMs expire without a
     * new callback.
     */
    @Synchronized
    fun refresh(): LocationSelectionSnapshot = select()

    private fun select(): LocationSelectionSnapshot {
        val now = nowNanos()
        val (sample, status) = when (policy) {
            LocationSourcePolicy.PHONE_GPS_ONLY -> gpsCandidate(now)
            LocationSourcePolicy.RTK_STRICT -> rtkCandidate(now, strict = true)
            LocationSourcePolicy.RTK_GRADED -> rtkCandidate(now, strict = false)
            LocationSourcePolicy.AUTO_RTK_PREFERRED -> {
                // RTK wins whenever it yields a sample; the phone fills in otherwise, and with
                // neither the RTK status is reported while the link is up.
                val rtk = rtkCandidate(now, strict = false)
                val gps = gpsCandidate(now)
                when {
                    rtk.first != null -> rtk
                    gps.first != null -> gps
                    rtkConnected -> rtk
                    else -> gps
                }
            }
        }
        if (sample == null) {
            currentSample = null
            segmentOpen = false
        } else {
            acceptIntoTrack(sample)
        }
        return LocationSelectionSnapshot(
            policy = policy,
            status = status,
            currentSample = currentSample,
            trackSampleSequence = trackSampleSequence,
            trackSegmentSequence = trackSegmentSequence,
        )
    }

    private fun acceptIntoTrack(sample: AcceptedLocationSample) {
        val previous = currentSample
        currentSample = sample
        // A refresh of the same fix adds nothing to the track.
        if (segmentOpen && previous == sample) return
        val last = lastTrackSample
        val distance = last?.let { distanceMeters(it, sample) }
        val newSegment = !segmentOpen ||
            last == null ||
            last.source != sample.source ||
            (distance != null && distance > options.maxTrackJumpMeters)
        if (newSegment) {
            trackSegmentSequence += 1
            segmentOpen = true
        } else {
            val minIntervalNanos = (1_000_000_000.0 / options.maxSamplesPerSecond).toLong()
            if (sample.elapsedRealtimeNanos - last!!.elapsedRealtimeNanos < minIntervalNanos) return
            if (distance != null && distance < options.stationaryDistanceMeters) return
        }
        trackSampleSequence += 1
        lastTrackSample = sample
    }

    private fun gpsCandidate(now: Long): Pair<AcceptedLocationSample?, LocationSelectionStatus> {
        val sample = phoneSample?.takeIf { isFresh(it.elapsedRealtimeNanos, now) }
            ?: return null to waiting(LocationSelectionState.WAITING_GPS, "等待手机 GPS")
        val accuracy = sample.accuracyMeters
        // Satellite figures are only checked once the phone has reported them.
        val reason = when {
            accuracy == null || accuracy.isNaN() -> "手机 GPS 未报告精度"
            accuracy > options.maxGpsAccuracyMeters ->
                "手机 GPS 精度不足（${formatMeters(accuracy)} 米）"
            sample.usedSatellites != null && sample.usedSatellites < options.minGpsSatellitesUsed ->
                "手机 GPS 可用卫星不足（${sample.usedSatellites} 颗）"
            sample.top4Cn0DbHz != null && sample.top4Cn0DbHz < options.minGpsTop4Cn0DbHz ->
                "手机 GPS 信号偏弱"
            else -> null
        }
        if (reason != null) {
            return null to LocationSelectionStatus(
                state = LocationSelectionState.WAITING_QUALITY,
                selectedSource = LocationSampleSource.GPS,
                quality = LocationSampleQuality.GPS,
                reason = reason,
            )
        }
        val accepted = AcceptedLocationSample(
            source = LocationSampleSource.GPS,
            quality = LocationSampleQuality.GPS,
            usage = LocationSampleUsage.TRACK_AND_PROJECT,
            latitude = sample.latitude,
            longitude = sample.longitude,
            altitudeMeters = sample.altitudeMeters,
            accuracyMeters = accuracy,
            speedMetersPerSecond = sample.speedMetersPerSecond,
            bearingDegrees = sample.bearingDegrees,
            visibleSatellites = sample.visibleSatellites,
            usedSatellites = sample.usedSatellites,
            hdop = null,
            correctionAgeSeconds = null,
            timeMs = sample.timeMs,
            elapsedRealtimeNanos = sample.elapsedRealtimeNanos,
        )
        return accepted to LocationSelectionStatus(
            state = LocationSelectionState.AVAILABLE,
            selectedSource = LocationSampleSource.GPS,
            quality = LocationSampleQuality.GPS,
            usage = accepted.usage,
            reason = "手机 GPS 可用",
        )
    }

    /**
     * FIX is used for track and projection once requiredRtkEpochs fixed epochs in a row have
     * arrived. Under the graded rules a FLOAT within the float limits is kept for the track only;
     * strict rules accept FIX alone.
     */
    private fun rtkCandidate(now: Long, strict: Boolean): Pair<AcceptedLocationSample?, LocationSelectionStatus> {
        val required = options.requiredRtkEpochs
        if (!rtkConnected) {
            return null to waiting(LocationSelectionState.WAITING_RTK, "RTK 未连接", required)
        }
        val fix = rtkFix?.takeIf { isFresh(it.elapsedRealtimeNanos, now) }
            ?: return null to waiting(LocationSelectionState.WAITING_RTK, "等待 RTK 定位", required)
        val quality = qualityOf(fix.fixType)
        val usage = when (fix.fixType) {
            RtkFixType.FIX -> if (confirmedEpochs >= required) LocationSampleUsage.TRACK_AND_PROJECT else null
            RtkFixType.FLOAT -> if (!strict && floatUsable(fix)) LocationSampleUsage.TRACK_ONLY else null
            else -> null
        }
        if (usage == null) {
            val reason = when {
                fix.fixType == RtkFixType.FIX -> "RTK 固定解确认中（$confirmedEpochs/$required）"
                fix.fixType == RtkFixType.FLOAT && !strict -> "RTK 浮点解精度不足"
                else -> "等待 RTK 固定解（当前 ${fix.fixType.name}）"
            }
            return null to LocationSelectionStatus(
                state = LocationSelectionState.WAITING_QUALITY,
                selectedSource = LocationSampleSource.RTK,
                quality = quality,
                reason = reason,
                confirmedEpochs = confirmedEpochs,
                requiredEpochs = required,
            )
        }
        val accepted = AcceptedLocationSample(
            source = LocationSampleSource.RTK,
            quality = if (fix.fixType == RtkFixType.FIX) LocationSampleQuality.RTK_FIX else LocationSampleQuality.RTK_FLOAT,
            usage = usage,
            latitude = fix.latitude,
            longitude = fix.longitude,
            altitudeMeters = fix.altitude,
            accuracyMeters = fix.hAcc,
            speedMetersPerSecond = fix.speedMetersPerSecond,
            bearingDegrees = fix.headingDegrees,
            visibleSatellites = fix.numSv,
            usedSatellites = fix.numSvUsed,
            hdop = fix.hdop,
            correctionAgeSeconds = fix.ageOfCorrectionSec,
            timeMs = fix.timeMs,
            elapsedRealtimeNanos = fix.elapsedRealtimeNanos,
        )
        return accepted to LocationSelectionStatus(
            state = LocationSelectionState.AVAILABLE,
            selectedSource = LocationSampleSource.RTK,
            quality = accepted.quality,
            usage = usage,
            reason = if (usage == LocationSampleUsage.TRACK_AND_PROJECT) "RTK 固定解" else "RTK 浮点解（仅记录轨迹）",
            confirmedEpochs = confirmedEpochs,
            requiredEpochs = required,
        )
    }

    /**
     * A FLOAT is graded only when the receiver reports all three figures.
     */
    private fun floatUsable(fix: RtkFixSnapshot): Boolean {
        val age = fix.ageOfCorrectionSec ?: return false
        val hAcc = fix.hAcc ?: return false
        val hdop = fix.hdop ?: return false
        return age <= options.maxFloatCorrectionAgeSeconds &&
            hAcc <= options.maxFloatHorizontalAccuracyMeters &&
            hdop <= options.maxFloatHdop
    }

    private fun qualityOf(fixType: RtkFixType): LocationSampleQuality? = when (fixType) {
        RtkFixType.FIX -> LocationSampleQuality.RTK_FIX
        RtkFixType.FLOAT -> LocationSampleQuality.RTK_FLOAT
        RtkFixType.DGPS -> LocationSampleQuality.RTK_DGPS
        RtkFixType.SINGLE -> LocationSampleQuality.RTK_SINGLE
        RtkFixType.DR -> LocationSampleQuality.RTK_DR
        RtkFixType.NONE -> null
    }

    private fun waiting(
        state: LocationSelectionState,
        reason: String,
        requiredEpochs: Int = 0,
    ) = LocationSelectionStatus(state = state, reason = reason, requiredEpochs = requiredEpochs)

    /**
     * A sample stamped after now counts as stale, like one older than sampleFreshnessMs.
     */
    private fun isFresh(elapsedRealtimeNanos: Long, now: Long): Boolean =
        now - elapsedRealtimeNanos in 0L..options.sampleFreshnessMs * 1_000_000L

    private fun distanceMeters(from: AcceptedLocationSample, to: AcceptedLocationSample): Double {
        val result = FloatArray(1)
        Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, result)
        return result[0].toDouble()
    }

    private fun formatMeters(value: Double): String = String.format(java.util.Locale.US, "%.1f", value)
}
