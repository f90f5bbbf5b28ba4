// Replacement for an NTRIP caster (the CORS service), which can't be had here: a small TCP server
// on 127.0.0.1 speaking NTRIP 1/2 over plain sockets. It answers "GET /" and unknown mount points
// with its source-table, checks the Basic login against the mount point's users from
// seed/ntrip.json (401 otherwise), then streams RTCM3 1005 frames (the station's reference point,
// with a valid CRC-24Q) every 200 ms and reads the GGA sentences the client sends back. An NTRIP 2
// stream goes out in HTTP chunks cut where the station's data came in, so each frame spans two.
package cn.elrozo.coach.stub

import com.google.gson.JsonObject
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.Collections
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class StubNtripCaster(state: StubState = StubState()) {
    private val mountpoints = state.seed("ntrip").getAsJsonArray("mountpoints").map { it.asJsonObject }
    private val server = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
    @Volatile private var running = false

    val port: Int get() = server.localPort

    /** GGA sentences received from clients, newest last. */
    val receivedGga: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** Logins by outcome, as "mountpoint user ok|refused". */
    val logins: MutableList<String> = Collections.synchronizedList(ArrayList())

    fun start(): StubNtripCaster = apply {
        running = true
        Thread({
            while (running) {
                val client = try { server.accept() } catch (_: IOException) { break }
                Thread({ client.use { serve(it) } }, "stub-ntrip-client").apply { isDaemon = true }.start()
            }
        }, "stub-ntrip-caster").apply { isDaemon = true }.start()
    }

    fun stop() {
        running = false
        server.close()
    }

    private fun serve(socket: Socket) {
        val input = BufferedInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        val requestLine = readLine(input)
        val headers = generateSequence { readLine(input).takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val name = requestLine.split(' ').getOrNull(1)?.trimStart('/').orEmpty()
        val mountpoint = mountpoints.firstOrNull { it.get("name").asString == name }
        if (mountpoint == null) {
            // This stub sends the NTRIP 1 style "SOURCETABLE 200 OK" reply even when the client
            // asked for NTRIP 2. An NTRIP 2 caster answers a source-table request with an HTTP/1.1
            // status line.
            output.write(sourceTable().toByteArray(Charsets.ISO_8859_1))
            return
        }
        val (user, password) = headers["authorization"]?.removePrefix("Basic ")
            ?.let { runCatching { String(Base64.getDecoder().decode(it), Charsets.ISO_8859_1) }.getOrNull() }
            ?.let { it.substringBefore(':') to it.substringAfter(':', "") }
            ?: ("" to "")
        val allowed = mountpoint.getAsJsonArray("users").any {
            val entry = it.asJsonObject
            entry.get("username").asString == user && entry.get("password").asString == password
        }
        logins += "$name $user ${if (allowed) "ok" else "refused"}"
        if (!allowed) {
            output.write("HTTP/1.1 401 Unauthorized\r\nWWW-Authenticate: Basic realm=\"/$name\"\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val ntrip2 = headers["ntrip-version"]?.contains("2") == true
        output.write((if (ntrip2) "HTTP/1.1 200 OK\r\nNtrip-Version: Ntrip/2.0\r\nContent-Type: gnss/data\r\nTransfer-Encoding: chunked\r\n\r\n" else "ICY 200 OK\r\n").toByteArray())
        output.flush()
        Thread({ readGga(input) }, "stub-ntrip-gga").apply { isDaemon = true }.start()
        // The stub builds one fixed 1005 frame and resends it every 200 ms, although its source
        // table lists 1074 and 1124 too. A real caster streams the station's changing observation
        // messages as well.
        val frame = referenceStationFrame(mountpoint)
        try {
            while (running && !socket.isClosed) {
                if (ntrip2) {
                    listOf(frame.copyOfRange(0, frame.size / 2), frame.copyOfRange(frame.size / 2, frame.size)).forEach { piece ->
                        output.write("${Integer.toHexString(piece.size)}\r\n".toByteArray())
                        output.write(piece)
                        output.write("\r\n".toByteArray())
                    }
                } else {
                    output.write(frame)
                }
                output.flush()
                Thread.sleep(200)
            }
        } catch (_: IOException) {
            // The client went away.
        }
    }

    private fun readGga(input: InputStream) {
        try {
            while (running) {
                val line = readLine(input)
                if (line.contains("GGA")) receivedGga += line
            }
        } catch (_: IOException) {
        }
    }

    private fun sourceTable(): String {
        val body = mountpoints.joinToString("") { point ->
            "STR;${point.get("name").asString};${point.get("identifier").asString};${point.get("format").asString};" +
                "1005(10),1074(1),1124(1);2;GPS+BDS;CORS;CHN;${point.get("latitude").asDouble};" +
                "${point.get("longitude").asDouble};1;0;StubCaster;none;B;N;9600;\r\n"
        } + "ENDSOURCETABLE\r\n"
        return "SOURCETABLE 200 OK\r\nServer: StubCaster/1.0\r\nContent-Type: text/plain\r\n" +
            "Content-Length: ${body.toByteArray(Charsets.ISO_8859_1).size}\r\n\r\n$body"
    }

    /** An RTCM3 message 1005 for the mount point's station, framed with its CRC-24Q. */
    private fun referenceStationFrame(mountpoint: JsonObject): ByteArray {
        val (x, y, z) = ecef(
            mountpoint.get("latitude").asDouble,
            mountpoint.get("longitude").asDouble,
            mountpoint.get("height").asDouble,
        )
        val bits = BitWriter(19)
        bits.put(1005, 12)
        bits.put(mountpoint.get("station_id").asLong, 12)
        bits.put(0, 6)
        bits.put(0b1010, 4) // GPS and Galileo served, no GLONASS, a physical station
        bits.put(Math.round(x * 10_000), 38)
        bits.put(0, 2)
        bits.put(Math.round(y * 10_000), 38)
        bits.put(0, 2)
        bits.put(Math.round(z * 10_000), 38)
        val payload = bits.bytes
        val frame = ByteArray(payload.size + 6)
        frame[0] = 0xD3.toByte()
        frame[1] = ((payload.size shr 8) and 0x03).toByte()
        frame[2] = (payload.size and 0xFF).toByte()
        payload.copyInto(frame, 3)
        val crc = StubRtkReceiver.crc24q(frame, payload.size + 3)
        frame[payload.size + 3] = (crc shr 16).toByte()
        frame[payload.size + 4] = (crc shr 8).toByte()
        frame[payload.size + 5] = crc.toByte()
        return frame
    }

    private fun ecef(latitude: Double, longitude: Double, height: Double): Triple<Double, Double, Double> {
        val a = 6_378_137.0
        val e2 = 6.694379990141e-3
        val lat = Math.toRadians(latitude)
        val lon = Math.toRadians(longitude)
        val n = a / sqrt(1 - e2 * sin(lat) * sin(lat))
        return Triple((n + height) * cos(lat) * cos(lon), (n + height) * cos(lat) * sin(lon), (n * (1 - e2) + height) * sin(lat))
    }

    private fun readLine(input: InputStream): String {
        val bytes = StringBuilder()
        while (true) {
            val value = input.read()
            if (value < 0) throw IOException("closed")
            if (value == '\n'.code) return bytes.toString()
            if (value != '\r'.code) bytes.append(value.toChar())
        }
    }

    private class BitWriter(size: Int) {
        val bytes = ByteArray(size)
        private var position = 0

        /** Writes the low [count] bits of [value], two's complement for negatives. */
        fun put(value: Long, count: Int) {
            for (bit in count - 1 downTo 0) {
                if ((value shr bit) and 1L == 1L) {
                    bytes[position / 8] = (bytes[position / 8].toInt() or (0x80 shr (position % 8))).toByte()
                }
                position += 1
            }
        }

        fun put(value: Int, count: Int) = put(value.toLong(), count)
    }
}
