/*
 * Turns one NMEA text line into an NmeaSentence for the GGA, RMC, GSA, GSV or GST kinds, or null
 * for anything else. parse trims the line, requires a leading '$', checks the XOR checksum when an
 * asterisk is present, splits the body on commas, and dispatches on the last three characters of
 * the type field. Each kind-specific parser reads fields by fixed index through getOrNull, so
 * short sentences and blank fields give nulls rather than exceptions. No state is kept between
 * calls, and each GSV page comes back separately with totalMessages and messageNumber to relate it
 * to the others.
 */
package cn.elrozo.coach.location

import kotlin.collections.ArrayList
import kotlin.math.sqrt

internal class NmeaParser {
    fun parse(line: String): NmeaSentence? {
        val sentence = line.trim()
        // Blank lines and lines not starting with '$' are dropped before any checksum work.
        if (sentence.isEmpty() || !sentence.startsWith("$")) return null
        if (!hasValidChecksum(sentence)) return null

        // The checksum is already verified, so it is cut off to keep "*hh" out of the last field.
        val withoutChecksum = sentence.substringBefore("*")
        // substring(1) drops the '$', so field 0 is the type, e.g. "GNGSA".
        val fields = withoutChecksum.substring(1).split(',')
        val type = fields.getOrNull(0) ?: return null
        // Two talker characters plus the three kind characters are the minimum.
        if (type.length < 5) return null

        // "GNGSA" yields talker "GN" and kind "GSA".
        val talker = type.dropLast(3)
        val kind = type.takeLast(3)
        return when (kind) {
            "GGA" -> parseGga(talker, fields)
            "RMC" -> parseRmc(talker, fields)
            "GSA" -> parseGsa(talker, fields)
            "GSV" -> parseGsv(talker, fields)
            "GST" -> parseGst(talker, fields)
            else -> null
        }
    }

    private fun hasValidChecksum(sentence: String): Boolean {
        val asterisk = sentence.indexOf('*')
        // A sentence without an asterisk is accepted unchecked.
        if (asterisk < 0) return true
        // Up to two characters after '*' are read as hex, and a non-hex value rejects the
        // sentence.
        val expected = sentence.substring(asterisk + 1).take(2).toIntOrNull(16) ?: return false
        var checksum = 0
        // Every character strictly between '$' and '*' is XORed, with both delimiters excluded.
        for (i in 1 until asterisk) {
            checksum = checksum xor sentence[i].code
        }
        return checksum == expected
    }

    private fun parseGga(talker: String, fields: List<String>): NmeaSentence.Gga {
        return NmeaSentence.Gga(
            talker = talker,
            time = fields.getOrNull(1).emptyToNull(),
            latitude = parseLatLng(fields.getOrNull(2), fields.getOrNull(3)),
            longitude = parseLatLng(fields.getOrNull(4), fields.getOrNull(5)),
            fixQuality = fields.getOrNull(6).toIntOrNullValue(),
            numSv = fields.getOrNull(7).toIntOrNullValue(),
            hdop = fields.getOrNull(8).toDoubleOrNullValue(),
            altitude = fields.getOrNull(9).toDoubleOrNullValue(),
            ageOfCorrectionSec = fields.getOrNull(13).toDoubleOrNullValue(),
        )
    }

    private fun parseRmc(talker: String, fields: List<String>): NmeaSentence.Rmc {
        val speedKnots = fields.getOrNull(7).toDoubleOrNullValue()
        // active is true only when the status field is exactly "A".
        return NmeaSentence.Rmc(
            talker = talker,
            time = fields.getOrNull(1).emptyToNull(),
            active = fields.getOrNull(2) == "A",
            latitude = parseLatLng(fields.getOrNull(3), fields.getOrNull(4)),
            longitude = parseLatLng(fields.getOrNull(5), fields.getOrNull(6)),
            speedMetersPerSecond = speedKnots?.times(KNOTS_TO_MPS),
            headingDegrees = fields.getOrNull(8).toDoubleOrNullValue(),
        )
    }

    private fun parseGsa(talker: String, fields: List<String>): NmeaSentence.Gsa {
        val usedIds = buildSet {
            // Fields 3 to 14 are the twelve used-satellite slots, so blank slots are skipped and
            // the set collapses duplicates.
            for (index in 3..14) {
                fields.getOrNull(index).toIntOrNullValue()?.let(::add)
            }
        }

        // When field 18 is missing or not 1 to 6, the talker decides instead, so "GN" with no ID
        // gives "MIXED".
        val systemId = fields.getOrNull(18).toIntOrNullValue()
        val constellation = constellationForSystemId(systemId)
            ?: constellationForTalker(talker)
        return NmeaSentence.Gsa(
            talker = talker,
            time = null,
            constellation = constellation,
            usedPrns = usedIds,
            pdop = fields.getOrNull(15).toDoubleOrNullValue(),
            hdop = fields.getOrNull(16).toDoubleOrNullValue(),
            vdop = fields.getOrNull(17).toDoubleOrNullValue(),
        )
    }

    private fun parseGsv(talker: String, fields: List<String>): NmeaSentence.Gsv {
        // A missing count or page number defaults to 1.
        val totalMessages = fields.getOrNull(1).toIntOrNullValue() ?: 1
        val messageNumber = fields.getOrNull(2).toIntOrNullValue() ?: 1
        val totalVisibleSatellites = fields.getOrNull(3).toIntOrNullValue()
        // Field 2 holds the number of this message within the GSV sequence
        val visibleSatellitesInPage = if (totalVisibleSatellites != null) {
            // With 10 satellites on page 3 this gives 10 - 2 * 4 = 2, and the result is clamped to
            // 0..4. Without a total, 20 fields give (20 - 4) / 4 = 4 blocks.
            totalVisibleSatellites - (messageNumber - 1) * MAX_GSV_SATELLITES_PER_MESSAGE
        } else {
            (fields.size - GSV_SATELLITE_START_INDEX) / GSV_SATELLITE_FIELD_COUNT
        }.coerceIn(0, MAX_GSV_SATELLITES_PER_MESSAGE)

        val satellites = ArrayList<RtkSatelliteInfo>()
        repeat(visibleSatellitesInPage) { index ->
            val base = GSV_SATELLITE_START_INDEX + index * GSV_SATELLITE_FIELD_COUNT
            // A block with a blank ID is skipped, and later blocks keep their positions because
            // base depends only on index.
            val svId = fields.getOrNull(base).toIntOrNullValue() ?: return@repeat
            // The three fields after the ID are passed in order, and the last argument is always
            // false here.
            satellites += RtkSatelliteInfo(
                svId,
                constellationForTalker(talker),
                fields.getOrNull(base + 1).toDoubleOrNullValue(),
                fields.getOrNull(base + 2).toDoubleOrNullValue(),
                fields.getOrNull(base + 3).toDoubleOrNullValue(),
                false,
            )
        }

        // The field following the satellite blocks
        val trailingValue = fields.getOrNull(
            GSV_SATELLITE_START_INDEX + visibleSatellitesInPage * GSV_SATELLITE_FIELD_COUNT
        ).toIntOrNullValue()

        // signalId comes from the trailing field, e.g. field 12 when the page holds 2 satellites.
        return NmeaSentence.Gsv(
            talker = talker,
            time = null,
            totalMessages = totalMessages,
            messageNumber = messageNumber,
            signalId = trailingValue,
            satellites = satellites,
        )
    }

    private fun parseGst(talker: String, fields: List<String>): NmeaSentence.Gst {
        // Fields 6 and 7 are combined as a root sum of squares, so 0.3 and 0.4 give hAcc 0.5.
        val latitudeError = fields.getOrNull(6).toDoubleOrNullValue()
        val longitudeError = fields.getOrNull(7).toDoubleOrNullValue()
        val horizontalError = if (latitudeError != null && longitudeError != null) {
            sqrt((latitudeError * latitudeError) + (longitudeError * longitudeError))
        } else {
            null
        }
        return NmeaSentence.Gst(
            talker = talker,
            time = fields.getOrNull(1).emptyToNull(),
            hAcc = horizontalError,
            vAcc = fields.getOrNull(8).toDoubleOrNullValue(),
        )
    }

    // Converts an NMEA (d)ddmm.mmmm value to signed decimal degrees
    private fun parseLatLng(value: String?, hemisphere: String?): Double? {
        // For 4807.038 with "W", degrees is 48 and minutes is 7.038, which gives -48.1173.
        val number = value.toDoubleOrNullValue() ?: return null
        val degrees = (number / 100.0).toInt()
        val minutes = number - degrees * 100.0
        val absolute = degrees + minutes / 60.0
        return if (hemisphere == "S" || hemisphere == "W") -absolute else absolute
    }

    private fun constellationForTalker(talker: String): String {
        // Talkers not listed, "GN" among them, map to "MIXED".
        return when (talker) {
            "GP" -> "GPS"
            "GL" -> "GLONASS"
            "GA" -> "Galileo"
            "BD", "GB" -> "BDS"
            "GQ", "QZ" -> "QZSS"
            "GI" -> "NavIC"
            "SB" -> "SBAS"
            else -> "MIXED"
        }
    }

    private fun constellationForSystemId(systemId: Int?): String? {
        return when (systemId) {
            1 -> "GPS"
            2 -> "GLONASS"
            3 -> "Galileo"
            4 -> "BDS"
            5 -> "QZSS"
            6 -> "NavIC"
            else -> null
        }
    }

    /**
     * Blank strings become null as well as empty ones.
     */
    private fun String?.emptyToNull(): String? {
        return if (isNullOrBlank()) null else this
    }

    /**
     * Unparsable text also becomes null, so bad numeric fields never throw.
     */
    private fun String?.toDoubleOrNullValue(): Double? {
        return if (isNullOrBlank()) null else this.toDoubleOrNull()
    }

    private fun String?.toIntOrNullValue(): Int? {
        return if (isNullOrBlank()) null else this.toIntOrNull()
    }

    companion object {
        /**
         * One knot is 0.514444 m/s, so 10 knots gives 5.14444.
         */
        private const val KNOTS_TO_MPS = 0.514444
        /**
         * A GSV page has at most four satellite blocks of four fields each, and they start at
         * field 4.
         */
        private const val MAX_GSV_SATELLITES_PER_MESSAGE = 4
        private const val GSV_SATELLITE_START_INDEX = 4
        private const val GSV_SATELLITE_FIELD_COUNT = 4
    }
}
