/*
 * Represents parsed NMEA sentences as a closed family of immutable data records, one subtype per
 * sentence kind, all sharing talker and time. Most numeric fields are nullable, which keeps a
 * missing value distinct from zero.
 */
package cn.elrozo.coach.location

/**
 * Because the class is sealed, a when over the five subtypes can be exhaustive.
 */
internal sealed class NmeaSentence {
    abstract val talker: String
    abstract val time: String?

    data class Gga(
        override val talker: String,
        override val time: String?,
        val latitude: Double?,
        val longitude: Double?,
        val fixQuality: Int?,
        val numSv: Int?,
        val hdop: Double?,
        val altitude: Double?,
        val ageOfCorrectionSec: Double?,
    ) : NmeaSentence()

    data class Rmc(
        override val talker: String,
        override val time: String?,
        val active: Boolean,
        val latitude: Double?,
        val longitude: Double?,
        val speedMetersPerSecond: Double?,
        val headingDegrees: Double?,
    ) : NmeaSentence()

    /**
     * A set, so a satellite number listed twice is stored once.
     */
    data class Gsa(
        override val talker: String,
        override val time: String?,
        val constellation: String,
        val usedPrns: Set<Int>,
        val pdop: Double?,
        val hdop: Double?,
        val vdop: Double?,
    ) : NmeaSentence()

    data class Gst(
        override val talker: String,
        override val time: String?,
        val hAcc: Double?,
        val vAcc: Double?,
    ) : NmeaSentence()

    /**
     * Holds one page of a satellite list that is spread over totalMessages sentences and numbered
     * by messageNumber.
     */
    data class Gsv(
        override val talker: String,
        override val time: String?,
        val totalMessages: Int,
        val messageNumber: Int,
        val signalId: Int?,
        val satellites: List<RtkSatelliteInfo>,
    ) : NmeaSentence()
}
