/*
 * Splits an incoming byte stream into checked RTCM 3 frames. Each accept call appends the chunk to
 * a buffer that grows as needed. It then scans for the preamble, reads the payload length and
 * emits every complete frame whose CRC-24Q matches. The bytes of an unfinished trailing frame stay
 * buffered between calls, so chunks must be fed in stream order.
 */
package cn.elrozo.coach.location

class Rtcm3Framer {

    private var buffer = ByteArray(4096)
    private var size = 0

    fun accept(bytes: ByteArray, count: Int = bytes.size): Rtcm3AcceptResult {
        if (count <= 0) return Rtcm3AcceptResult(emptyList(), 0)
        require(count <= bytes.size)
        ensureCapacity(size + count)
        bytes.copyInto(buffer, size, startIndex = 0, endIndex = count)
        size += count

        val frames = mutableListOf<ByteArray>()
        var index = 0
        var crcFailures = 0

        // Frame layout: preamble, 10-bit payload length, payload, 24-bit CRC.
        while (size - index >= 3) {
            // Bytes before a preamble are skipped and later discarded by the compaction step.
            while (index < size && (buffer[index].toInt() and 0xFF) != RTCM3_PREAMBLE) {
                index += 1
            }
            if (size - index < 3) break

            val length = ((buffer[index + 1].toInt() and 0x03) shl 8) or
                (buffer[index + 2].toInt() and 0xFF)
            // The frame is a 3-byte header, the payload and a 3-byte CRC, so a length of 19 gives
            // 25 bytes.
            val frameSize = length + 6
            if (size - index < frameSize) break

            // The CRC covers the header and payload, starting at the preamble.
            val actualCrc = rtcm3Crc24q(buffer, index, length + 3)
            val expectedCrc = ((buffer[index + frameSize - 3].toInt() and 0xFF) shl 16) or
                ((buffer[index + frameSize - 2].toInt() and 0xFF) shl 8) or
                (buffer[index + frameSize - 1].toInt() and 0xFF)
            if (actualCrc == expectedCrc) {
                frames += buffer.copyOfRange(index, index + frameSize)
                index += frameSize
            } else {
                // Skip this preamble byte and resynchronise on the next one.
                crcFailures += 1
                index += 1
            }
        }

        // Moves unconsumed bytes to the front so the next call can finish a partial frame.
        if (index > 0) {
            buffer.copyInto(destination = buffer, destinationOffset = 0, startIndex = index, endIndex = size)
            size -= index
        }
        return Rtcm3AcceptResult(frames, crcFailures)
    }

    private fun ensureCapacity(required: Int) {
        if (required <= buffer.size) return
        var nextCapacity = buffer.size
        // Doubles the capacity until the data fits, so 4096 grows to 8192 when 5000 bytes are
        // needed.
        while (nextCapacity < required) nextCapacity *= 2
        buffer = buffer.copyOf(nextCapacity)
    }

    companion object {
        const val RTCM3_PREAMBLE: Int = 0xD3
    }
}

// CRC-24Q over the given range, as used by RTCM 3 frames.
fun rtcm3Crc24q(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size - offset): Int {
    var crc = 0
    val end = offset + length
    for (index in offset until end) {
        // Each byte enters bits 16 to 23 and is shifted out most significant bit first, reducing
        // by the polynomial whenever bit 24 sets.
        crc = crc xor ((bytes[index].toInt() and 0xFF) shl 16)
        repeat(8) {
            crc = crc shl 1
            if ((crc and 0x1000000) != 0) {
                crc = crc xor 0x1864CFB
            }
        }
    }
    return crc and 0xFFFFFF
}
