/*
 * Turns one trimmed line of receiver output into a typed UnicoreResponse, or null when the line is
 * unrecognised or any required field is missing or malformed. parse picks a private parser by the
 * line's prefix. Hash-prefixed replies share responseBody to cut out the text between ';' and '*'.
 * Dollar-prefixed heading sentences are checked with hasValidNmeaChecksum before their comma
 * fields are read. The object holds no mutable state, so calls are independent.
 */
package cn.elrozo.coach.location

object UnicoreResponseParser {
    private val quotedValue = Regex("\"([^\"]*)\"")

    fun parse(line: String): UnicoreResponse? {
        // Trimming removes surrounding whitespace, including any trailing CR/LF, so the prefix
        // checks and the checksum digits see clean text.
        val normalized = line.trim()
        return when {
            normalized.startsWith("#VERSIONA,") -> parseVersion(normalized)
            normalized.startsWith("#MODE,") -> parseMode(normalized)
            normalized.startsWith("#ANT1GROUPA,") || normalized.startsWith("#ANT2GROUPA,") -> parseSignalGroup(normalized)
            normalized.startsWith("#RTKSTATUSA,") -> parseRtkStatus(normalized)
            normalized.startsWith("#RTCMSTATUSA,") -> parseRtcmStatus(normalized)
            normalized.startsWith("#FREQJAMSTATUSA,") -> parseInterference(normalized)
            // Matches any '$' sentence whose identifier ends in HPR. For example, "$GNHPR" passes,
            // whatever its two-letter prefix is.
            normalized.startsWith("\$") && normalized.substringBefore(',').endsWith("HPR") -> parseHeading(normalized)
            else -> null
        }
    }

    private fun parseVersion(line: String): UnicoreResponse.Version? {
        // Only quoted values are collected, in order. Unquoted fields in the body are ignored.
        val values = responseBody(line)?.let { body ->
            quotedValue.findAll(body).map { it.groupValues[1] }.toList()
        } ?: return null
        // Six quoted values must be present and the first two must be non-blank. The last four may
        // be empty strings.
        if (values.size < 6 || values[0].isBlank() || values[1].isBlank()) return null
        return UnicoreResponse.Version(
            receiverModel = values[0],
            firmwareVersion = values[1],
            authorization = values[2],
            productSerialNumber = values[3],
            boardId = values[4],
            firmwareCompileDate = values[5],
        )
    }

    private fun parseMode(line: String): UnicoreResponse.Mode? {
        val body = responseBody(line) ?: return null
        // For example, the body "MODE ROVER," loses its trailing comma and then its "MODE" word,
        // leaving "ROVER".
        val mode = body.trim()
            .trimEnd(',')
            .trim()
            .removePrefix("MODE")
            .trim()
        if (mode.isBlank()) return null
        return UnicoreResponse.Mode(mode)
    }

    private fun parseSignalGroup(line: String): UnicoreResponse.SignalGroup? {
        val body = responseBody(line) ?: return null
        // Only the first field is read. A body of "3,..." gives 3, and a non-integer gives null.
        val value = body.substringBefore(',').toIntOrNull() ?: return null
        return UnicoreResponse.SignalGroup(value)
    }

    private fun parseRtkStatus(line: String): UnicoreResponse.RtkStatus? {
        val fields = responseBody(line)?.split(',') ?: return null
        // Sixteen fields are needed because index 15 is the highest one read. Fields 1, 4, 6 and
        // 10 are never used.
        if (fields.size < 16) return null
        // Each `return null` inside sumOf exits parseRtkStatus itself, because sumOf is inline.
        // One bad mask therefore rejects the whole line. BDS and Galileo counts add two masks
        // each; for example, 0x3 plus 0x10 gives 3. dualRtkFlag is read as hex.
        val status = RtkSolutionStatus(
            positionType = fields[11].takeIf { it.isNotBlank() } ?: return null,
            calculationCode = fields[12].toIntOrNull() ?: return null,
            gpsCorrectionSatellites = hexBitCount(fields[0]) ?: return null,
            bdsCorrectionSatellites = listOf(fields[2], fields[3])
                .sumOf { hexBitCount(it) ?: return null },
            glonassCorrectionSatellites = hexBitCount(fields[5]) ?: return null,
            galileoCorrectionSatellites = listOf(fields[7], fields[8])
                .sumOf { hexBitCount(it) ?: return null },
            qzssCorrectionSatellites = hexBitCount(fields[9]) ?: return null,
            ionosphereImpact = fields[13].toIntOrNull() ?: return null,
            dualRtkFlag = fields[14].toIntOrNull(16) ?: return null,
            carrierPhaseObservations = fields[15].toIntOrNull() ?: return null,
        )
        return UnicoreResponse.RtkStatus(status)
    }

    private fun parseRtcmStatus(line: String): UnicoreResponse.RtcmStatus? {
        val fields = responseBody(line)?.split(',') ?: return null
        // Ten fields are required. Fields 4 through 9 become six observation counts, and a bad one
        // aborts the parse through the non-local return in map.
        if (fields.size < 10) return null
        val status = RtkRtcmMessageStatus(
            messageId = fields[0].toIntOrNull() ?: return null,
            messageCount = fields[1].toLongOrNull() ?: return null,
            baseStationId = fields[2].toIntOrNull() ?: return null,
            satellites = fields[3].toIntOrNull() ?: return null,
            observationCounts = fields.subList(4, 10).map { it.toIntOrNull() ?: return null },
        )
        return UnicoreResponse.RtcmStatus(status)
    }

    private fun parseInterference(line: String): UnicoreResponse.Interference? {
        val fields = responseBody(line)?.split(',') ?: return null
        // Seven fields are required, one position type followed by a strength and level for each
        // of three bands.
        if (fields.size < 7) return null
        val status = RtkInterferenceStatus(
            positionType = fields[0].takeIf { it.isNotBlank() } ?: return null,
            l1Strength = fields[1].toIntOrNull() ?: return null,
            l1Level = fields[2].toIntOrNull() ?: return null,
            l2Strength = fields[3].toIntOrNull() ?: return null,
            l2Level = fields[4].toIntOrNull() ?: return null,
            l5Strength = fields[5].toIntOrNull() ?: return null,
            l5Level = fields[6].toIntOrNull() ?: return null,
        )
        return UnicoreResponse.Interference(status)
    }

    private fun parseHeading(line: String): UnicoreResponse.Heading? {
        // A line with a bad checksum is rejected before any field is read.
        if (!hasValidNmeaChecksum(line)) return null
        // Index 0 is the first data field after the sentence identifier, and the checksum suffix
        // is dropped.
        val fields = line.substringAfter(',').substringBefore('*').split(',')
        if (fields.size < 8) return null
        // Field 4 is the only required field. All other fields become null when blank or
        // unparseable.
        val detail = fields[4].toIntOrNull() ?: return null
        // Angles are only meaningful when a heading solution is present.
        val hasSolution = detail != 0
        val status = RtkHeadingStatus(
            sourceTime = fields[0].takeIf { it.isNotBlank() },
            headingDegrees = fields[1].toDoubleOrNull()?.takeIf { hasSolution },
            pitchDegrees = fields[2].toDoubleOrNull()?.takeIf { hasSolution },
            rollDegrees = fields[3].toDoubleOrNull()?.takeIf { hasSolution },
            solutionQuality = detail,
            satellites = fields[5].toIntOrNull(),
            ageOfCorrectionSec = fields[6].toDoubleOrNull(),
            baseStationId = fields[7].takeIf { it.isNotBlank() },
        )
        return UnicoreResponse.Heading(status)
    }

    // Text between the header's ';' and the optional '*' checksum marker.
    private fun responseBody(line: String): String? {
        val semicolon = line.indexOf(';')
        // Returns null when there is no ';' or when ';' is the last character.
        if (semicolon < 0 || semicolon == line.lastIndex) return null
        val end = line.indexOf('*', semicolon + 1).takeIf { it >= 0 } ?: line.length
        // A '*' directly after ';' gives an empty body, which is treated as absent. For example,
        // ";MODE ROVER*1A" yields "MODE ROVER".
        if (end <= semicolon + 1) return null
        return line.substring(semicolon + 1, end)
    }

    // Number of set bits in a hex mask, e.g. a satellite bitmap.
    private fun hexBitCount(value: String): Int? {
        // An optional "0x" prefix is accepted. Masks that overflow a signed Long yield null.
        val bits = value.removePrefix("0x").toLongOrNull(16) ?: return null
        return bits.countOneBits()
    }

    // NMEA checksum: XOR of all characters between '$' and '*'; lines without one are accepted.
    private fun hasValidNmeaChecksum(line: String): Boolean {
        val star = line.indexOf('*')
        if (star < 0) return true
        // Only the two characters after the first '*' are read. Non-hex digits make the check
        // fail.
        val expected = line.substring(star + 1).take(2).toIntOrNull(16) ?: return false
        var computed = 0
        // Starting at index 1 skips the leading '$'. For example, "$A*41" passes because 'A' has
        // code 0x41.
        for (index in 1 until star) {
            computed = computed xor line[index].code
        }
        return computed == expected
    }
}
