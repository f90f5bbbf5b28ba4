/*
 * Keeps an NTRIP connection to a CORS caster on one background thread, passes each RTCM frame it
 * receives to rtcmWriter, and reports link state through callback. connect starts connectionLoop,
 * which repeats runSession with growing backoff until disconnect clears running and closes the
 * socket. Each session opens a plain or TLS socket and sends an HTTP/1.1 GET with optional Basic
 * credentials. It then checks the status and headers and reads the stream, unwrapping HTTP chunks
 * when the caster uses them. updatePosition stores a GGA sentence that a session sends at most
 * every 10 s when the profile asks for it.
 */
package cn.elrozo.coach.location

import android.util.Base64
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.nio.charset.StandardCharsets
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import kotlin.math.abs

private const val CORS_TRACE_TAG = "CoachRtkTrace"

internal class CorsNtripClient(
    private val profile: CorsProfile,
    private val rtcmWriter: (ByteArray) -> RtkManagerError?,
    private val callback: (CorsLinkState) -> Unit
) {
    /**
     * Hex identity hash that tells instances apart in the trace log lines.
     */
    private val traceInstance = Integer.toHexString(System.identityHashCode(this))

    /**
     * Cleared by disconnect; connectionLoop, runSession and sleepForReconnect all check it so they
     * can stop.
     */
    @Volatile
    private var running = false

    /**
     * Kept so disconnect can close it from another thread, which makes a blocked read on the
     * worker throw.
     */
    @Volatile
    private var socket: Socket? = null

    /**
     * Written by updatePosition and read by the worker; while it is null, no GGA is sent.
     */
    @Volatile
    private var latestGga: String? = null

    /**
     * runSession replaces this after every read without always calling callback, so state() can be
     * newer than the last notification.
     */
    @Volatile
    private var linkState = CorsLinkState(profileId = profile.id, profileName = profile.name)

    /**
     * While this is non-null, connect returns early, so repeated connect calls start only one
     * thread.
     */
    private var worker: Thread? = null

    @Synchronized
    fun connect() {
        if (worker != null) return
        running = true
        updateState(CorsLinkState(connectionState = "connecting", profileId = profile.id, profileName = profile.name))
        worker = Thread(::connectionLoop, "coach-cors-ntrip").also(Thread::start)
    }

    @Synchronized
    fun disconnect() {
        running = false
        // Closing first makes a blocked read throw; since running is already false, the loop exits
        // instead of reconnecting.
        closeSocket()
        // Interrupting ends a reconnect sleep at once.
        worker?.interrupt()
        worker = null
        updateState(
            linkState.copy(
                connectionState = "disconnected",
                connectedAt = null,
                lastError = null
            )
        )
    }

    fun state(): CorsLinkState = linkState

    fun updatePosition(snapshot: RtkFixSnapshot) {
        latestGga = createGga(snapshot)
    }

    private fun connectionLoop() {
        var retryDelayMillis = 1_000L
        try {
            while (running) {
                try {
                    runSession()
                    // Routes a session that returned while still running through the same
                    // reconnect path as a failure.
                    if (running) throw EOFException("CORS 数据流已断开")
                } catch (error: Exception) {
                    // An exception caused by disconnect closing the socket lands here and leaves
                    // quietly, without reporting an error.
                    if (!running) break
                    val message = error.message ?: "CORS 连接失败"
                    Log.w(
                        CORS_TRACE_TAG,
                        "cors instance=$traceInstance state=reconnecting retryMs=$retryDelayMillis error=${error.javaClass.simpleName} reason=${traceReason(message)}"
                    )
                    updateState(
                        linkState.copy(
                            connectionState = "reconnecting",
                            connectedAt = null,
                            lastError = message
                        )
                    )
                    sleepForReconnect(retryDelayMillis)
                    // Exponential backoff, capped at 10 seconds
                    retryDelayMillis = minOf(retryDelayMillis * 2, 10_000L)
                } finally {
                    // Runs on success and on failure, so each new session starts with no socket
                    // open.
                    closeSocket()
                }
            }
        } finally {
            worker = null
            // disconnect also reports disconnected, so the callback may see that state twice.
            if (!running) {
                updateState(
                    linkState.copy(
                        connectionState = "disconnected",
                        connectedAt = null,
                        lastError = null
                    )
                )
            }
        }
    }

    /**
     * Returns only once running is false; a rejected header, the end of the stream or a writer
     * error throws.
     */
    private fun runSession() {
        val createdSocket = createSocket()
        socket = createdSocket
        // The 10 s timeout covers the response header, so a silent caster fails the session.
        createdSocket.soTimeout = HEADER_TIMEOUT_MS
        val header = BufferedInputStream(createdSocket.getInputStream())
        val output = BufferedOutputStream(createdSocket.getOutputStream())
        writeRequest(output)
        // An NTRIP 2 caster may send the stream in HTTP chunks; only their data is RTCM.
        val input = if (readResponseHeader(header)) ChunkedInputStream(header) else header
        // After the header, a 1 s timeout wakes the loop to send GGA and check running even when
        // no data arrives.
        createdSocket.soTimeout = STREAM_POLL_TIMEOUT_MS
        updateState(
            linkState.copy(
                connectionState = "connected",
                connectedAt = System.currentTimeMillis(),
                lastError = null
            )
        )

        val framer = Rtcm3Framer()
        val buffer = ByteArray(4096)
        // Zero lets the first GGA go out on the first pass once a position exists.
        var lastGgaAt = 0L
        var lastStateAt = 0L
        while (running) {
            val now = System.currentTimeMillis()
            if (profile.sendGga && now - lastGgaAt >= GGA_INTERVAL_MS) {
                latestGga?.let {
                    output.write(it.toByteArray(StandardCharsets.US_ASCII))
                    output.flush()
                    lastGgaAt = now
                }
            }
            val read = try {
                input.read(buffer)
            } catch (_: SocketTimeoutException) {
                // A timeout is only a poll, not an error.
                continue
            }
            if (read < 0) throw EOFException("CORS 数据流已断开")
            if (read == 0) continue
            // Copies carry the counters across reconnects; only connect builds a fresh state.
            var nextState = linkState.copy(bytesReceived = linkState.bytesReceived + read)
            // The framer is created per session, so bytes from a dropped connection never reach
            // the next one.
            val frameResult = framer.accept(buffer, read)
            if (frameResult.invalidFrames > 0) {
                nextState = nextState.copy(invalidFrames = nextState.invalidFrames + frameResult.invalidFrames)
            }
            for (frame in frameResult.frames) {
                // A writer error ends the session and leads to a reconnect.
                rtcmWriter(frame)?.let { writeError -> throw IOException(writeError.message) }
                nextState = nextState.copy(
                    bytesForwarded = nextState.bytesForwarded + frame.size,
                    framesForwarded = nextState.framesForwarded + 1
                )
            }
            linkState = nextState
            // linkState changes on every read, but callback fires at most once per second from
            // here.
            if (now - lastStateAt >= STATE_NOTIFY_INTERVAL_MS) {
                callback(nextState)
                lastStateAt = now
            }
        }
    }

    private fun createSocket(): Socket {
        val next = if (profile.useTls) SSLSocketFactory.getDefault().createSocket() else Socket()
        // The caster's certificate must name profile.host, or the handshake fails before the
        // credentials are sent.
        if (next is SSLSocket) next.sslParameters = next.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
        // Turns off Nagle's algorithm, so small writes such as the GGA line are not held back.
        next.tcpNoDelay = true
        next.connect(InetSocketAddress(profile.host, profile.port), CONNECT_TIMEOUT_MS)
        return next
    }

    private fun writeRequest(output: BufferedOutputStream) {
        // Example: " /RTCM32 " becomes "RTCM32", giving the request line "GET /RTCM32 HTTP/1.1".
        val mountpoint = profile.mountpoint.trim().trimStart('/')
        val request = buildString {
            append("GET /$mountpoint HTTP/1.1\r\n")
            append("Host: ${profile.host}:${profile.port}\r\n")
            append("Ntrip-Version: Ntrip/2.0\r\n")
            append("User-Agent: NTRIP CoachNativeLocation/1.0\r\n")
            // The header is sent when either field is non-empty, as Base64 of "user:pass" in
            // ISO-8859-1 with no line breaks.
            if (profile.username.isNotEmpty() || profile.password.isNotEmpty()) {
                val credential = "${profile.username}:${profile.password}"
                    .toByteArray(StandardCharsets.ISO_8859_1)
                append("Authorization: Basic ${Base64.encodeToString(credential, Base64.NO_WRAP)}\r\n")
            }
            append("Accept: */*\r\n")
            append("Connection: close\r\n")
            append("\r\n")
        }
        output.write(request.toByteArray(StandardCharsets.ISO_8859_1))
        output.flush()
    }

    /** Reads the caster's answer up to the stream; true when the stream is chunked. */
    private fun readResponseHeader(input: BufferedInputStream): Boolean {
        val status = readLine(input)
        // An NTRIP 1 caster answers "ICY 200 OK" with no headers; its stream starts right after
        // this line and is never chunked.
        if (status.startsWith("ICY 200", ignoreCase = true)) return false
        // A source table in place of the stream means the mountpoint was not found.
        if (status.startsWith("SOURCETABLE", ignoreCase = true)) {
            throw IOException("CORS 挂载点不存在")
        }
        // Any other status line must contain " 200 ", as "HTTP/1.1 200 OK" does; "HTTP/1.1 401
        // Unauthorized" fails here.
        if (!status.contains(" 200 ")) {
            throw IOException("CORS 认证或连接失败: ${status.ifBlank { "无响应" }}")
        }
        // Counts characters without CR or LF and caps the whole header at 32 KiB.
        var headerBytes = status.length
        var chunked = false
        while (true) {
            val line = readLine(input)
            headerBytes += line.length
            if (headerBytes > MAX_HEADER_BYTES) throw IOException("CORS 响应头过大")
            if (line.isEmpty()) return chunked
            // When several Transfer-Encoding lines appear, the last one decides.
            if (line.substringBefore(':').trim().equals("Transfer-Encoding", ignoreCase = true)) {
                chunked = line.substringAfter(':').contains("chunked", ignoreCase = true)
            }
        }
    }

    /**
     * Reads one byte at a time so no stream data past the header is taken; CR is dropped and LF
     * ends the line. A line longer than 32 KiB is split, and the rest is read as the next line.
     */
    private fun readLine(input: BufferedInputStream): String {
        val bytes = mutableListOf<Byte>()
        while (bytes.size < MAX_HEADER_BYTES) {
            val value = input.read()
            if (value < 0) throw EOFException("CORS 服务无响应")
            if (value == '\n'.code) break
            if (value != '\r'.code) bytes += value.toByte()
        }
        return String(bytes.toByteArray(), StandardCharsets.ISO_8859_1)
    }

    private fun createGga(snapshot: RtkFixSnapshot): String {
        val latitudeText = nmeaCoordinate(snapshot.latitude, 2)
        val longitudeText = nmeaCoordinate(snapshot.longitude, 3)
        val latitudeDirection = if (snapshot.latitude < 0) "S" else "N"
        val longitudeDirection = if (snapshot.longitude < 0) "W" else "E"
        // The time is the current clock, not the fix time; ThreadLocal is used because
        // SimpleDateFormat is not thread safe.
        val timeText = UTC_TIME_FORMAT.get()!!.format(Date())
        // Prefers satellites used, then satellites seen, and clamps the count to two digits for
        // %02d.
        val satellites = (snapshot.numSvUsed ?: snapshot.numSv ?: 0).coerceIn(0, 99)
        val hdop = snapshot.hdop ?: 1.0
        val altitude = snapshot.altitude ?: 0.0
        val body = String.format(
            Locale.US,
            "GNGGA,%s,%s,%s,%s,%s,1,%02d,%.1f,%.3f,M,0.0,M,,",
            timeText,
            latitudeText,
            latitudeDirection,
            longitudeText,
            longitudeDirection,
            satellites,
            hdop,
            altitude
        )
        // NMEA checksum: XOR of every character between '$' and '*'
        var checksum = 0
        for (character in body) checksum = checksum xor character.code
        // The checksum goes out as two uppercase hex digits; 0xA becomes "0A".
        return "$$body*${checksum.toString(16).uppercase(Locale.US).padStart(2, '0')}\r\n"
    }

    /**
     * Example: latitude 31.5 with 2 digits gives 31 degrees and 30.0 minutes, so "3130.00000";
     * longitude 121.25 with 3 digits gives "12115.00000".
     */
    private fun nmeaCoordinate(value: Double, degreeDigits: Int): String {
        val absoluteValue = abs(value)
        val degrees = absoluteValue.toInt()
        val minutes = (absoluteValue - degrees) * 60.0
        return String.format(Locale.US, "%0${degreeDigits}d%08.5f", degrees, minutes)
    }

    /**
     * Sleeps in slices of at most 250 ms, so clearing running ends the wait quickly.
     */
    private fun sleepForReconnect(delayMillis: Long) {
        val deadline = System.currentTimeMillis() + delayMillis
        while (running && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(minOf(250, deadline - System.currentTimeMillis()).coerceAtLeast(0))
            } catch (_: InterruptedException) {
                break
            }
        }
    }

    private fun closeSocket() {
        try {
            socket?.close()
        } catch (_: IOException) {
        }
        socket = null
    }

    /**
     * Every call notifies the callback, but the log line is written only when the connection state
     * text changes.
     */
    private fun updateState(state: CorsLinkState) {
        linkState = state
        if (lastTracedConnectionState != state.connectionState) {
            lastTracedConnectionState = state.connectionState
            Log.i(CORS_TRACE_TAG, "cors instance=$traceInstance state=${state.connectionState}")
        }
        callback(state)
    }

    @Volatile
    private var lastTracedConnectionState: String? = null

    /**
     * Keeps a logged reason on one line and at most 160 characters long.
     */
    private fun traceReason(message: String): String =
        message.replace('\r', ' ').replace('\n', ' ').take(160)

    companion object {
        private const val CONNECT_TIMEOUT_MS = 10_000
        private const val GGA_INTERVAL_MS = 10_000L
        private const val HEADER_TIMEOUT_MS = 10_000
        // Caps both one header line and the whole header.
        private const val MAX_HEADER_BYTES = 32 * 1024
        private const val STATE_NOTIFY_INTERVAL_MS = 1_000L
        private const val STREAM_POLL_TIMEOUT_MS = 1_000
        // One formatter per thread, set to UTC, giving hhmmss.ss as GGA expects.
        private val UTC_TIME_FORMAT = ThreadLocal.withInitial {
            SimpleDateFormat("HHmmss.SS", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
        }
    }
}

/**
 * The data of an HTTP chunked stream. The chunk state lives in fields, so a read that times out in
 * the middle of a size line goes on from there on the next call.
 */
private class ChunkedInputStream(private val input: InputStream) : InputStream() {
    private var chunkRemaining = 0
    private val sizeLine = StringBuilder()

    override fun read(): Int {
        val one = ByteArray(1)
        // The 0xFF mask keeps bytes of 128 and above from reading as -1, which means end of
        // stream.
        return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // Example: the bytes "1a\r\n" set chunkRemaining to 26, and the next reads return at most
        // those 26 bytes.
        while (chunkRemaining == 0) {
            val value = input.read()
            if (value < 0) return -1
            if (value == '\r'.code) continue
            if (value != '\n'.code) {
                sizeLine.append(value.toChar())
                continue
            }
            // An empty line is the CRLF that ends the previous chunk's data.
            if (sizeLine.isEmpty()) continue
            // Chunk extensions after ';' are ignored; a size that is not hex fails the session.
            chunkRemaining = sizeLine.toString().substringBefore(';').trim().toIntOrNull(16)
                ?: throw IOException("CORS 分块长度无效")
            sizeLine.clear()
            // The last chunk has size 0 and ends the stream.
            if (chunkRemaining == 0) return -1
        }
        // Never reads past the current chunk, so the trailing CRLF and the next size line are left
        // for the loop above.
        val read = input.read(buffer, offset, minOf(length, chunkRemaining))
        if (read > 0) chunkRemaining -= read
        return read
    }
}
