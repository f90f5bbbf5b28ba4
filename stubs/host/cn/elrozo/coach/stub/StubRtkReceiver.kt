// Stand-in for the external RTK receiver (a Unicore UM98x-type board on Bluetooth SPP), which
// can't be had here. It sits at the far end of the byte streams the app's RtkTransport reads and
// writes (under Robolectric, the two pipes of the shadow BluetoothSocket): it answers the Unicore
// queries the app sends, starts NMEA output (GGA/RMC/GSA/GST/GSV) when the app asks for it at the
// commanded rate, walking a fed track, and accepts RTCM3 frames. Without corrections it reports
// single fixes; once valid RTCM3 frames arrive it reports RTK fixed solutions with their age.
package cn.elrozo.coach.stub

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale
import kotlin.math.abs

class StubRtkReceiver(private val track: List<Pair<Double, Double>>) {
    @Volatile private var running = false
    @Volatile private var periodMs: Long? = null
    @Volatile private var lastRtcmAtMs: Long? = null
    private var epoch = 0
    private var output: OutputStream? = null

    /** Commands received from the app, one per line, in order. */
    val commands: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    /** RTCM3 frames received with a valid CRC, and those rejected. */
    @Volatile var rtcmFrames = 0
        private set
    @Volatile var invalidRtcmFrames = 0
        private set

    /** Starts answering on [fromApp] (what the app writes) and [toApp] (what the app reads). */
    fun attach(fromApp: InputStream, toApp: OutputStream): StubRtkReceiver = apply {
        output = toApp
        running = true
        Thread({ readLoop(fromApp) }, "stub-rtk-receiver-in").apply { isDaemon = true }.start()
        Thread({ outputLoop() }, "stub-rtk-receiver-out").apply { isDaemon = true }.start()
    }

    fun stop() {
        running = false
    }

    private fun readLoop(input: InputStream) {
        val line = StringBuilder()
        while (running) {
            val value = try {
                input.read()
            } catch (_: IOException) {
                // A pipe whose last writer thread ended reports an error until someone writes
                // again; the receiver keeps listening, as a serial port would.
                Thread.sleep(20)
                continue
            }
            if (value < 0) return
            if (value == RTCM3_PREAMBLE && line.isEmpty()) {
                readRtcmFrame(input)
                continue
            }
            when (value.toChar()) {
                '\n' -> {
                    val command = line.toString().trim()
                    line.setLength(0)
                    if (command.isNotEmpty()) answer(command)
                }
                '\r' -> Unit
                else -> line.append(value.toChar())
            }
        }
    }

    private fun readRtcmFrame(input: InputStream) {
        val header = ByteArray(3)
        header[0] = RTCM3_PREAMBLE.toByte()
        header[1] = input.read().toByte()
        header[2] = input.read().toByte()
        val length = ((header[1].toInt() and 0x03) shl 8) or (header[2].toInt() and 0xFF)
        val rest = ByteArray(length + 3)
        var read = 0
        while (read < rest.size) {
            val count = input.read(rest, read, rest.size - read)
            if (count < 0) return
            read += count
        }
        val frame = header + rest
        val expected = ((rest[length].toInt() and 0xFF) shl 16) or
            ((rest[length + 1].toInt() and 0xFF) shl 8) or (rest[length + 2].toInt() and 0xFF)
        if (crc24q(frame, length + 3) == expected) {
            rtcmFrames += 1
            lastRtcmAtMs = System.currentTimeMillis()
        } else {
            invalidRtcmFrames += 1
        }
    }

    private fun answer(command: String) {
        commands += command
        val parts = command.split(' ')
        // Only GNGGA changes anything here, and it starts all six sentences at one period, whereas
        // a Unicore receiver enables just the message named; other commands are logged, and only
        // the four queries get a reply.
        when (parts[0].uppercase(Locale.US)) {
            "VERSIONA" -> send("#VERSIONA,97,GPS,FINE,2300,0,0,0,18,0;\"UM982\",\"R4.10Build5251\",\"HRPT00-S10C-P\",\"2310415000001-LR23A0225104240\",\"ffff48ffff0fffff\",\"2023/11/24\"")
            "MODE" -> send("#MODE,97,GPS,FINE,2300,0,0,0,18,0;MODE ROVER,")
            "ANT1GROUPA" -> send("#ANT1GROUPA,97,GPS,FINE,2300,0,0,0,18,0;3")
            "ANT2GROUPA" -> send("#ANT2GROUPA,97,GPS,FINE,2300,0,0,0,18,0;3")
            "GNGGA" -> periodMs = ((parts.getOrNull(1)?.toDoubleOrNull() ?: 1.0) * 1000).toLong().coerceAtLeast(50)
        }
    }

    private fun outputLoop() {
        while (running) {
            val period = periodMs
            if (period == null) {
                Thread.sleep(20)
                continue
            }
            sendEpoch()
            Thread.sleep(period)
        }
    }

    private fun sendEpoch() {
        val (latitude, longitude) = track[minOf(epoch, track.lastIndex)]
        epoch += 1
        val seconds = epoch * (periodMs ?: 1000L) / 1000.0
        // The hour is always 02 and the RMC date always 010124, where a receiver reports UTC; for
        // example, epoch 1 at a 1000 ms period gives 020001.00.
        val time = String.format(Locale.US, "%02d%02d%05.2f", 2, (seconds / 60).toInt() % 60, seconds % 60)
        // Any CRC-valid frame in the last 10 s gives quality 4 (RTK fixed), whatever it carries,
        // while a real receiver fixes only from usable base corrections.
        val rtcmAge = lastRtcmAtMs?.let { (System.currentTimeMillis() - it) / 1000.0 }?.takeIf { it < 10.0 }
        val quality = if (rtcmAge != null) 4 else 1
        val age = rtcmAge?.let { String.format(Locale.US, "%.1f", it) } ?: ""
        val hAcc = if (rtcmAge != null) 0.012 else 1.8
        // Speed, course, satellites, DOPs and GST errors are fixed values, not derived from the
        // track.
        sendNmea("GNRMC,$time,A,${coordinate(latitude, 2)},${if (latitude < 0) "S" else "N"},${coordinate(longitude, 3)},${if (longitude < 0) "W" else "E"},8.5,90.0,010124,,,A")
        sendNmea("GNGSA,A,3,05,13,15,18,20,24,29,,,,,,1.2,0.7,1.0,1")
        sendNmea("GNGST,$time,1.0,${hAcc * 0.6},${hAcc * 0.8},0.0,${hAcc * 0.6},${hAcc * 0.8},${hAcc * 1.5}")
        sendNmea("GPGSV,2,1,07,05,45,120,44,13,30,060,42,15,60,300,46,18,20,210,38,1")
        sendNmea("GPGSV,2,2,07,20,70,010,47,24,15,150,35,29,50,260,45,1")
        sendNmea("GNGGA,$time,${coordinate(latitude, 2)},${if (latitude < 0) "S" else "N"},${coordinate(longitude, 3)},${if (longitude < 0) "W" else "E"},$quality,18,0.7,12.3,M,0.0,M,$age,0001")
    }

    private fun coordinate(value: Double, degreeDigits: Int): String {
        val degrees = abs(value).toInt()
        return String.format(Locale.US, "%0${degreeDigits}d%010.7f", degrees, (abs(value) - degrees) * 60.0)
    }

    private fun sendNmea(body: String) {
        var checksum = 0
        for (character in body) checksum = checksum xor character.code
        send("$$body*${String.format(Locale.US, "%02X", checksum)}")
    }

    @Synchronized
    private fun send(line: String) {
        try {
            output?.run {
                write("$line\r\n".toByteArray(Charsets.US_ASCII))
                flush()
            }
        } catch (_: IOException) {
            running = false
        }
    }

    companion object {
        private const val RTCM3_PREAMBLE = 0xD3

        /** CRC-24Q over the first [length] bytes, as RTCM 10403 defines it. */
        fun crc24q(bytes: ByteArray, length: Int): Int {
            var crc = 0
            for (index in 0 until length) {
                crc = crc xor ((bytes[index].toInt() and 0xFF) shl 16)
                repeat(8) {
                    crc = crc shl 1
                    if (crc and 0x1000000 != 0) crc = crc xor 0x1864CFB
                }
            }
            return crc and 0xFFFFFF
        }
    }
}
