/*
 * Unpacks a 40-byte navigation message of type 257 into ten 30-bit words and reads bit fields from
 * them by 1-based bit position. decode checks the message and builds the instance. unsigned joins
 * one or more bit ranges into one integer, and signed reads that joined value as two's complement.
 */
package cn.elrozo.coach.location

internal class GpsL1CaSubframe(private val words: LongArray) {

    fun unsigned(start: Int, length: Int): Double = unsigned(listOf(start to length))

    fun unsigned(segments: List<Pair<Int, Int>>): Double {
        var value = 0L
        segments.forEach { (start, length) ->
            repeat(length) { index ->
                value = (value shl 1) or bit(start + index)
            }
        }
        return value.toDouble()
    }

    fun signed(start: Int, length: Int): Double = signed(listOf(start to length))

    fun signed(segments: List<Pair<Int, Int>>): Double {
        val totalLength = segments.sumOf { it.second }
        // The sign bit is the first bit of the first segment. For example, 8 bits with raw 200
        // reach 128, so the result is 200 - 256 = -56.
        val raw = unsigned(segments).toLong()
        // Two's complement over the combined bit length of all segments.
        val signed = if (raw >= (1L shl (totalLength - 1))) raw - (1L shl totalLength) else raw
        return signed.toDouble()
    }

    // Bit indices are 1-based, packed 30 per word with the most significant bit first.
    private fun bit(bitIndex: Int): Long {
        val zeroBased = bitIndex - 1
        // Bit 31 maps to zeroBased 30, which is word 1 with a shift of 29, so it is that word's
        // top data bit.
        return (words[zeroBased / 30] shr (29 - (zeroBased % 30))) and 1L
    }

    companion object {
        fun decode(
            messageType: Int,
            submessageId: Int,
            status: Int,
            data: IntArray,
        ): GpsL1CaSubframe? {
            if (messageType != 257) return null
            if (status != 1 && status != 2) return null
            // Only statuses 1 and 2 are accepted, and exactly ten 4-byte words are needed;
            // anything else returns null.
            if (submessageId !in 1..5 || data.size != 40) return null

            // Each word arrives as four bytes; only the low 30 bits carry subframe data.
            val words = LongArray(10)
            data.indices.step(4).forEach { offset ->
                val word =
                    ((data[offset].toLong() and 0xFFL) shl 24) or
                    ((data[offset + 1].toLong() and 0xFFL) shl 16) or
                    ((data[offset + 2].toLong() and 0xFFL) shl 8) or
                    (data[offset + 3].toLong() and 0xFFL)
                // The mask keeps the low 30 bits and drops the top two bits of each 32-bit word.
                words[offset / 4] = word and 0x3FFF_FFFFL
            }
            return GpsL1CaSubframe(words)
        }
    }
}
