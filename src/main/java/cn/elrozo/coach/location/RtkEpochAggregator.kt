/*
 * Collects NMEA sentences one at a time and turns each GGA into a fix snapshot, enriched with the
 * latest RMC, GSA and GST data that is still fresh. GSV pages are assembled per constellation and
 * signal stream, then merged into one sorted satellite list whose used flags come from GSA
 * reports. GSA used-PRN sets accumulate until the next GGA promotes them, so an epoch's GSA
 * sentences must arrive before its GGA. Freshness uses the injected monotonic clock; the wall
 * clock only stamps snapshot time.
 */
package cn.elrozo.coach.location

import kotlin.math.abs

internal class RtkEpochAggregator(
    private val options: TrackSamplingOptions = TrackSamplingOptions(),
    private val nowNanos: () -> Long = System::nanoTime,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    /**
     * Pages of a GSV sequence still being received, keyed by stream; the entry is removed once the
     * last page arrives.
     */
    private val pendingGsvByStream: MutableMap<GsvStreamKey, MutableList<RtkSatelliteInfo>> = mutableMapOf()
    /**
     * Last complete satellite list per stream. Iteration order matters in the merge, because an
     * SNR tie keeps the entry from the stream seen first.
     */
    private val satellitesByStream: MutableMap<GsvStreamKey, List<RtkSatelliteInfo>> = linkedMapOf()
    /**
     * Union of used satellites from every GSA since the last GGA, so one GSA per constellation
     * adds up to a single set.
     */
    private val pendingUsedSatellites: MutableSet<SatelliteKey> = linkedSetOf()

    private var lastRmc: Timed<NmeaSentence.Rmc>? = null
    private var lastGsa: Timed<NmeaSentence.Gsa>? = null
    private var lastGst: Timed<NmeaSentence.Gst>? = null
    private var satellites: List<RtkSatelliteInfo> = emptyList()
    private var satellitesUpdatedAtNanos: Long? = null
    private var activeUsedSatellites: Set<SatelliteKey> = emptySet()
    /**
     * Kept apart from the set so that a GSA listing no PRNs still promotes an empty set at the
     * next GGA.
     */
    private var hasPendingGsa: Boolean = false

    fun accept(sentence: NmeaSentence): RtkAggregatorOutput {
        val acceptedAt = nowNanos()
        when (sentence) {
            is NmeaSentence.Gsa -> {
                lastGsa = Timed(sentence, acceptedAt)
                hasPendingGsa = true
                pendingUsedSatellites += sentence.usedPrns.map { SatelliteKey(sentence.constellation, it) }
                return RtkAggregatorOutput()
            }

            is NmeaSentence.Gsv -> {
                // A GSV with no satellites falls back to its talker to name the constellation.
                val constellation = sentence.satellites.firstOrNull()?.constellation ?: constellationForTalker(sentence.talker)
                val key = GsvStreamKey(constellation, sentence.signalId)
                // Page 1 (or lower) starts a fresh list and drops any unfinished one. A later page
                // with no started list, such as page 2 after a missed page 1, is discarded.
                val accumulated = if (sentence.messageNumber <= 1) {
                    mutableListOf<RtkSatelliteInfo>().also { pendingGsvByStream[key] = it }
                } else {
                    pendingGsvByStream[key] ?: return RtkAggregatorOutput()
                }

                accumulated += sentence.satellites
                // With totalMessages 3, pages 1 and 2 only accumulate and page 3 publishes the
                // stream.
                if (sentence.messageNumber >= sentence.totalMessages) {
                    satellitesByStream[key] = accumulated.toList()
                    pendingGsvByStream.remove(key)
                    val merged = mergedSatellites()
                    val changed = merged != satellites
                    satellites = merged
                    // Refreshed even when nothing changed, which keeps an unchanged list counted
                    // as fresh.
                    satellitesUpdatedAtNanos = acceptedAt
                    return RtkAggregatorOutput(null, changed)
                }

                return RtkAggregatorOutput()
            }

            is NmeaSentence.Gst -> {
                lastGst = Timed(sentence, acceptedAt)
                return RtkAggregatorOutput()
            }

            is NmeaSentence.Rmc -> {
                // An inactive RMC clears the previous one, so its position and speed are not
                // reused.
                lastRmc = if (sentence.active) Timed(sentence, acceptedAt) else null
                return RtkAggregatorOutput()
            }

            is NmeaSentence.Gga -> {
                // Promotion runs before the snapshot because the snapshot's fallback satellite
                // count reads the promoted set.
                val activeChanged = promotePendingGsa(acceptedAt)
                return RtkAggregatorOutput(
                    snapshot(sentence, acceptedAt),
                    activeChanged,
                )
            }
        }
    }

    fun currentSatellites(): List<RtkSatelliteInfo> {
        // Empty until some GSV sequence has completed.
        val updatedAt = satellitesUpdatedAtNanos ?: return emptyList()
        return if (isFresh(updatedAt, nowNanos(), options.satelliteFreshnessMs)) satellites else emptyList()
    }

    private fun snapshot(gga: NmeaSentence.Gga, now: Long): RtkFixSnapshot? {
        val rmc = lastRmc
            ?.takeIf { associated(it, gga.time, now, options.rmcFreshnessMs) }
            ?.value
        val gsa = lastGsa
            ?.takeIf { isFresh(it.acceptedAtNanos, now, options.gsaFreshnessMs) }
            ?.value
        val gst = lastGst
            ?.takeIf { associated(it, gga.time, now, options.gstFreshnessMs) }
            ?.value
        // GGA coordinates win. RMC fills in only when GGA lacks them, and with neither there is no
        // snapshot.
        val latitude = gga.latitude ?: rmc?.latitude ?: return null
        val longitude = gga.longitude ?: rmc?.longitude ?: return null
        val activeGsvSatellites = satellitesUpdatedAtNanos
            ?.takeIf { isFresh(it, now, options.satelliteFreshnessMs) }
            ?.let { satellites }
            .orEmpty()
        // The used set only counts while a fresh GSA backs it.
        val fallbackActiveCount = activeUsedSatellites.size.takeIf { it > 0 && gsa != null }

        // numSv prefers the count of fresh visible satellites, then GGA's count, then the used-set
        // size. numSvUsed skips the visible list. For example, 20 visible with GGA reporting 12
        // gives 20 and 12.
        return RtkFixSnapshot(
            latitude = latitude,
            longitude = longitude,
            altitude = gga.altitude,
            speedMetersPerSecond = rmc?.speedMetersPerSecond,
            headingDegrees = rmc?.headingDegrees,
            fixType = fixType(gga.fixQuality),
            ageOfCorrectionSec = gga.ageOfCorrectionSec,
            hdop = gga.hdop,
            vdop = gsa?.vdop,
            pdop = gsa?.pdop,
            hAcc = gst?.hAcc,
            vAcc = gst?.vAcc,
            numSv = activeGsvSatellites.size.takeIf { it > 0 }
                ?: gga.numSv
                ?: fallbackActiveCount,
            numSvUsed = gga.numSv ?: fallbackActiveCount,
            sourceTime = gga.time,
            elapsedRealtimeNanos = now,
            timeMs = nowMillis(),
        )
    }

    /**
     * Maps the GGA quality indicator. Values 0, 3 and any unlisted value become NONE.
     */
    private fun fixType(fixQuality: Int?): RtkFixType {
        return when (fixQuality) {
            1 -> RtkFixType.SINGLE
            2 -> RtkFixType.DGPS
            4 -> RtkFixType.FIX
            5 -> RtkFixType.FLOAT
            6 -> RtkFixType.DR
            else -> RtkFixType.NONE
        }
    }

    /**
     * Without a new GSA, the previous used set survives only while the last GSA is within
     * gsaFreshnessMs. Returns true when any usedInFix flag flips.
     */
    private fun promotePendingGsa(acceptedAt: Long): Boolean {
        if (hasPendingGsa) {
            activeUsedSatellites = pendingUsedSatellites.toSet()
            pendingUsedSatellites.clear()
            hasPendingGsa = false
        } else if (lastGsa?.let { isFresh(it.acceptedAtNanos, acceptedAt, options.gsaFreshnessMs) } != true) {
            activeUsedSatellites = emptySet()
        }

        val used = markUsed(satellites, activeUsedSatellites)
        val changed = used != satellites
        satellites = used
        return changed
    }

    private fun mergedSatellites(): List<RtkSatelliteInfo> {
        val visibleBySatellite = linkedMapOf<SatelliteKey, RtkSatelliteInfo>()
        satellitesByStream.values.forEach { streamSatellites ->
            streamSatellites.forEach { satellite ->
                val key = SatelliteKey(satellite.constellation, satellite.prn)
                val existing = visibleBySatellite[key]
                // A missing SNR counts as negative infinity, so any reported SNR replaces it.
                // Equal SNRs keep the existing entry.
                if (existing == null || (satellite.snr ?: Double.NEGATIVE_INFINITY) > (existing.snr ?: Double.NEGATIVE_INFINITY)) {
                    visibleBySatellite[key] = satellite
                }
            }
        }

        // Sorts by fixed constellation rank, then by name so unranked constellations stay grouped,
        // then by PRN.
        return visibleBySatellite.values
            .sortedWith(compareBy<RtkSatelliteInfo>({ constellationOrder(it.constellation) }, { it.constellation }, { it.prn }))
            .let { markUsed(it, activeUsedSatellites) }
    }

    /**
     * A used key with constellation "MIXED" marks that PRN as used in every constellation.
     */
    private fun markUsed(source: List<RtkSatelliteInfo>, usedSatellites: Set<SatelliteKey>): List<RtkSatelliteInfo> {
        return source.map { satellite ->
            satellite.copy(usedInFix = usedSatellites.contains(SatelliteKey(satellite.constellation, satellite.prn)) || usedSatellites.contains(SatelliteKey("MIXED", satellite.prn)))
        }
    }

    private fun constellationOrder(constellation: String): Int = when (constellation) {
        "GPS" -> 0
        "GLONASS" -> 1
        "Galileo" -> 2
        "BDS" -> 3
        "QZSS" -> 4
        "NavIC" -> 5
        "SBAS" -> 6
        else -> 7
    }

    private fun constellationForTalker(talker: String): String = when (talker) {
        "GP" -> "GPS"
        "GL" -> "GLONASS"
        "GA" -> "Galileo"
        "GB", "BD" -> "BDS"
        "GQ", "QZ" -> "QZSS"
        "GI" -> "NavIC"
        "SB" -> "SBAS"
        else -> "MIXED"
    }

    /**
     * True when the sentence is fresh by receipt and, if both times parse, its time of day is
     * within maxAgeMs of the GGA time. For example, 235959.5 against 000000.2 differs by 86399.3
     * s, which wraps to 0.7 s.
     */
    private fun <T : NmeaSentence> associated(
        timed: Timed<T>,
        targetTime: String?,
        now: Long,
        maxAgeMs: Long,
    ): Boolean {
        if (!isFresh(timed.acceptedAtNanos, now, maxAgeMs)) {
            return false
        }
        val sentenceTime = timed.value.time.nmeaTimeSeconds() ?: return true
        val epochTime = targetTime.nmeaTimeSeconds() ?: return true
        val difference = abs(sentenceTime - epochTime)
        // Times of day wrap around at midnight.
        val circularDifference = minOf(difference, 86_400.0 - difference)
        return circularDifference <= maxAgeMs / 1_000.0
    }

    /**
     * Parses hhmmss.ss into seconds of day, so 123456.78 gives 45296.78. Returns null for
     * unparseable or out-of-range fields.
     */
    private fun String?.nmeaTimeSeconds(): Double? {
        val time = this?.toDoubleOrNull() ?: return null
        val hour = (time / 10_000).toInt()
        val remaining = time - hour * 10_000
        val minute = (remaining / 100).toInt()
        val second = remaining - minute * 100
        if (hour !in 0..23 || minute !in 0..59 || second !in 0.0..<60.0) {
            return null
        }
        return hour * 3_600.0 + minute * 60.0 + second
    }

    private fun isFresh(acceptedAtNanos: Long, now: Long, maxAgeMs: Long): Boolean {
        val ageNanos = now - acceptedAtNanos
        // A negative age, from a receipt time after now, is not fresh. The upper bound is
        // inclusive.
        return ageNanos in 0..maxAgeMs * 1_000_000
    }

    /**
     * Pairs a sentence with its receipt time from nowNanos.
     */
    private data class Timed<T : NmeaSentence>(
        val value: T,
        val acceptedAtNanos: Long,
    )

    private data class SatelliteKey(
        val constellation: String,
        val prn: Int,
    )

    /**
     * The signal id keeps pages of different signals from one constellation in separate lists.
     */
    private data class GsvStreamKey(
        val constellation: String,
        val signalId: Int?,
    )
}
