/*
 * Tests the location module through UniAppPageHost. host.call(method, options) sends a JSON
 * options string and returns the JSON reply, and host.events(name) lists the events pushed on that
 * channel so far. Each test gets a new Robolectric activity and host, and the host-driven tests
 * end with host.destroy. The RTK test stops its receiver and caster in finally, so they stop even
 * when an assertion fails. The solver test skips the host: it feeds GpsShadowWlsProcessor
 * synthetic ephemerides from navigationSubframes and pseudoranges built from a known position,
 * then checks that the solve returns that position and clock bias.
 */
package cn.elrozo.coach.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.location.LocationManager
import cn.elrozo.coach.awaitUntil
import cn.elrozo.coach.feedGpsFix
import cn.elrozo.coach.stub.StubNtripCaster
import java.io.File
import kotlin.math.PI
import kotlin.math.roundToLong
import kotlin.math.sqrt
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The uni-app module as its host drives it (UniAppPageHost): the phone GNSS session on
 * Robolectric's LocationManager, the RTK receiver stand-in behind the shadow Bluetooth socket, the
 * NTRIP caster replacement, and the shadow least-squares solver.
 */
@RunWith(RobolectricTestRunner::class)
class CoachNativeLocationModuleTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = UniAppPageHost(activity, print = false)
    private val app = activity.application

    @Test
    fun phoneSessionReportsFedFixesUntilStopped() {
        // Permission and an enabled GPS provider are set before start. Without the permission,
        // start is refused with NO_FINE_LOCATION_PERMISSION, as the error test shows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // The space in the log name becomes an underscore in the file name: "drive 1" gives
        // drive_1.jsonl under gnss-shadow.
        val started = host.call("start", """{"enableShadowLog":true,"shadowLogName":"drive 1"}""")
        assertTrue(started.getBooleanValue("ok"))
        assertTrue(started.getString("shadowLogPath").endsWith("gnss-shadow/drive_1.jsonl"))
        // After start but before any fix, getLast answers with the code NO_LOCATION.
        assertEquals("NO_LOCATION", host.call("getLast").getString("code"))

        // One fed fix yields exactly one location event, and getLast then reports it with
        // coord_sys wgs84.
        locationManager.feedGpsFix(22.58)
        assertEquals(22.58, host.events("location").single().getDoubleValue("lat"), 1e-9)
        val last = host.call("getLast")
        assertEquals("wgs84", last.getString("coord_sys"))
        assertEquals(113.08, last.getDoubleValue("lng"), 1e-9)
        val status = host.call("getStatus")
        assertTrue(status.getBooleanValue("providerEnabled"))
        assertFalse(status.getBooleanValue("bluetoothScanning"))
        // Every event also went to the shadow log, one JSON object a line.
        assertTrue(File(started.getString("shadowLogPath")).readLines().any { it.contains("\"type\":\"location\"") })

        assertTrue(host.call("stop").getBooleanValue("ok"))
        // After stop, a second fix produces no event, so the count stays at 1.
        locationManager.feedGpsFix(22.59)
        assertEquals(1, host.events("location").size)
        host.destroy()
    }

    @Test
    fun rtkReceiverAndCorsProfilesThroughTheModule() {
        val address = RTK_ADDRESS
        // The receiver and caster run outside the host; the caster listens on a loopback port read
        // through caster.port.
        val receiver = pairStubRtkReceiver(app)
        val caster = StubNtripCaster().start()
        try {
            val paired = host.call("getPairedBluetoothDevices").getJSONArray("devices").getJSONObject(0)
            assertEquals("RTK-UM982" to address, paired.getString("name") to paired.getString("address"))
            // connect replies ok before the receiver is identified. The test therefore polls
            // getExternalRtkState until receiverModel is UM982, then waits for fixes whose
            // provider is external.
            assertTrue(host.call("connectExternalRtk", """{"address":"$address","transport":"spp"}""").getBooleanValue("ok"))
            awaitUntil { host.call("getExternalRtkState").getString("receiverModel") == "UM982" }
            assertEquals("connected", host.call("getExternalRtkState").getString("connectionState"))
            awaitUntil { host.events("location").any { it.getString("provider") == "external" } }
            // Bytes from the page reach the receiver as they are.
            assertEquals(8, host.call("writeExternalRtk", """{"base64":"Q09ORklHDQo="}""").getIntValue("bytesWritten"))
            // bytesWritten counts decoded bytes, not base64 characters. The write returns before
            // the receiver has them, hence the wait.
            awaitUntil { receiver.commands.contains("CONFIG") }

            // Profiles: the password stays native, a nameless one is numbered, saving selects,
            // deleting the selected one moves the selection.
            val saved = host.call("saveCorsProfile", """{"name":"佛山","host":"127.0.0.1","port":${caster.port},"mountpoint":"/RTCM32_GNSS","username":"cors01","password":"ntrip123"}""")
                .getJSONObject("profile")
            // The mount point is stored without its leading slash. The reply reports hasPassword
            // but carries no password field.
            assertEquals("RTCM32_GNSS", saved.getString("mountpoint"))
            assertTrue(saved.getBooleanValue("hasPassword") && !saved.containsKey("password"))
            // This save gives no name and no port, and the profile is named CORS账号1. Because
            // saving selects, the selectedProfileId in its reply is its own id.
            val second = host.call("saveCorsProfile", """{"host":"127.0.0.1","mountpoint":"RTCM33_GRCE","username":"cors02"}""")
            assertEquals("CORS账号1", second.getJSONObject("profile").getString("name"))
            val firstId = saved.getString("id")
            assertTrue(host.call("selectCorsProfile", """{"id":"$firstId"}""").getBooleanValue("ok"))
            // Reselecting the second profile and deleting it leaves the first one selected and
            // alone. So connectCors below uses the first, which points at the caster's port.
            host.call("selectCorsProfile", """{"id":"${second.getString("selectedProfileId")}"}""")
            val deleted = host.call("deleteCorsProfile", """{"id":"${second.getString("selectedProfileId")}"}""")
            assertEquals(firstId, deleted.getString("selectedProfileId"))
            assertEquals(1, host.call("getCorsProfiles").getJSONArray("profiles").size)

            // Corrections from the caster turn the receiver's fixes into RTK FIX.
            assertTrue(host.call("connectCors", "{}").getBooleanValue("ok"))
            // Allows up to 20 s for the NTRIP login and first stream; rtcmFrames > 0 means
            // corrections reached the receiver.
            awaitUntil(20_000) { host.call("getCorsState").getString("connectionState") == "connected" && receiver.rtcmFrames > 0 }
            awaitUntil { host.events("location").any { it.getString("fixType") == "FIX" } }
            // corsLink events come at most once a second, the first maybe before a whole frame.
            awaitUntil { host.events("corsLink").any { it.getLongValue("framesForwarded") > 0 } }
            // disconnectCors returns the new state at once, while the RTK disconnect is awaited
            // because its state changes later.
            assertEquals("disconnected", host.call("disconnectCors").getJSONObject("state").getString("connectionState"))
            host.call("disconnectExternalRtk")
            awaitUntil { host.call("getExternalRtkState").getString("connectionState") == "disconnected" }
        } finally {
            host.destroy()
            receiver.stop()
            caster.stop()
        }
    }

    @Test
    fun invalidRequestsAreAnsweredWithErrorPayloads() {
        // No location permission: refused to the caller and on the event channel.
        assertEquals("NO_FINE_LOCATION_PERMISSION", host.call("start", "{}").getString("code"))
        // This test grants nothing, so the refusal is both the reply and the single error event.
        assertEquals("NO_FINE_LOCATION_PERMISSION", host.events("error").single().getString("code"))
        // Asserts that ok is false and returns the type and code joined by a space. RTK methods
        // reply with type error, CORS methods with corsError.
        fun error(method: String, options: String) = host.call(method, options).let {
            assertFalse(it.getBooleanValue("ok"))
            it.getString("type") + " " + it.getString("code")
        }
        // spp is accepted as a transport, but not as a uuid.
        assertEquals("error RTK_INVALID_UUID", error("connectExternalRtk", """{"address":"00:11:22:33:44:55","uuid":"spp"}"""))
        // A blank string and a malformed one get different codes.
        assertEquals("error RTK_DATA_REQUIRED", error("writeExternalRtk", """{"base64":" "}"""))
        assertEquals("error RTK_INVALID_DATA", error("writeExternalRtk", """{"base64":"QUJDR"}"""))
        // An id that matches no profile is refused, whereas the id-less save above created one.
        assertEquals("corsError CORS_PROFILE_NOT_FOUND", error("saveCorsProfile", """{"id":"missing","name":"x"}"""))
        assertEquals("corsError CORS_INVALID_HOST", error("saveCorsProfile", """{"host":"ntrip://x","mountpoint":"M"}"""))
        assertEquals("corsError CORS_PROFILE_REQUIRED", error("deleteCorsProfile", "{}"))
        // CORS needs a connected receiver first, and the code comes with type corsError.
        assertEquals("corsError RTK_NOT_CONNECTED", error("connectCors", "{}"))
        host.destroy()
    }

    @Test
    fun shadowSolverTurnsMeasurementsAndEphemerisIntoAPosition() {
        val processor = GpsShadowWlsProcessor()
        // Receiver time in seconds of the GPS week, 60 s after the reference time 345_600 set in
        // navigationSubframes.
        val receiverTime = 345_660.0
        // 24 satellites in six planes; their LNAV subframes 1-3 go in as navigation messages.
        for (svid in 1..24) navigationSubframes(svid).forEachIndexed { index, data ->
            processor.addNavigationMessage(257, svid, index + 1, 1, data)
        }
        // SV 1 as broadcast: on its 26 560 km orbit (e = 0.005), at orbital speed less the
        // Earth's turn, its clock 10 us behind.
        val sv1 = processor.satelliteState(1, receiverTime)!!
        // The 140 km tolerance covers the eccentricity: a·e = 26 560 km × 0.005 ≈ 133 km, the most
        // the radius strays from a.
        assertEquals(26_560_000.0, sqrt(sv1.positionEcefMeters.sumOf { it * it }), 140_000.0)
        assertTrue(sqrt(sv1.velocityEcefMetersPerSecond.sumOf { it * it }) in 2_500.0..4_000.0)
        // SV 1 gets af0 = 1e-5 × (1 % 5 − 2) = −1e-5 s, which is −2 998 m once multiplied by c.
        // The 30 m margin leaves room for the drift and other clock terms.
        assertEquals(-1e-5 * 2.99792458e8, sv1.satelliteClockCorrectionMeters, 30.0)
        val truth = gpsShadowLlaToEcef(22.58, 113.08, 20.0)
        val clockBiasMeters = 1_500.0
        // Satellites below 10° elevation at the truth position are dropped through mapNotNull.
        val measurements = (1..24).mapNotNull { svid ->
            // Transmit time from the range, with light time, satellite clock and troposphere.
            var transmit = receiverTime - 0.07
            // Fixed-point loop: the satellite is placed at the guessed transmit time, a
            // pseudorange is formed, and the transmit time is recomputed from it. Starting from a
            // 70 ms travel time, the error shrinks by roughly the satellite's speed over c on each
            // of the four passes.
            repeat(4) {
                val state = processor.satelliteState(svid, transmit)!!
                val position = state.positionEcefMeters
                if (satelliteTopocentricAngles(truth, position).elevationRadians < 10 * PI / 180) return@mapNotNull null
                val range = sqrt(DoubleArray(3) { position[it] - truth[it] }.sumOf { it * it })
                // The receiver clock bias and the atmospheric delay add, and the satellite clock
                // correction is subtracted.
                val pseudorange = range + clockBiasMeters - state.satelliteClockCorrectionMeters +
                    GpsShadowSimpleAtmosphericModel.correction(truth, position, null, null).totalMeters
                transmit = receiverTime - pseudorange / 2.99792458e8
            }
            // The received satellite time is the converged transmit time in nanoseconds; 1575.42e6
            // Hz is the GPS L1 carrier.
            GpsShadowMeasurement(svid, 1, 0x9, 0.0, (transmit * 1e9).roundToLong(), 10L, 42.0, 1575.42e6)
        }
        // Six or more satellites exceed the four unknowns, so the solve is overdetermined.
        assertTrue(measurements.size >= 6)
        // GPS time = timeNanos − (fullBiasNanos + biasNanos), the GnssClock convention. With
        // timeNanos 0 this is week 2300 at 345_660 s, and 2300 mod 1024 = 252 is the week written
        // into subframe 1.
        val clock = GpsShadowClock(timeNanos = 0L, fullBiasNanos = -(2_300 * 604_800L * 1_000_000_000L + (receiverTime * 1e9).toLong()), biasNanos = 0.0)
        // The platform fix, 100 m off, seeds the solve.
        val solution = processor.solve(1L, clock, measurements, gpsShadowLlaToEcef(22.5809, 113.08, 20.0))
        assertEquals("SOLVED", solution.status)
        // No measurement is rejected, and the 1 500 m bias must come back as
        // receiverClockBiasMeters.
        assertEquals(measurements.size, solution.usableMeasurementCount)
        assertEquals(22.58, solution.latitude!!, 1e-5)
        assertEquals(113.08, solution.longitude!!, 1e-5)
        assertEquals(20.0, solution.altitude!!, 1.0)
        assertEquals(clockBiasMeters, solution.receiverClockBiasMeters!!, 1.0)

        // Subframes of another issue of data don't pair, and a cleared solver has no orbits.
        val stale = navigationSubframes(1, issueOfData = 8)
        assertEquals(null, GpsL1CaBroadcastEphemeris.decode(257, 1, 3, 1, stale[2]))
        processor.clear()
        // After clear, the same measurements give NO_SATELLITE_POSITIONS, here with no seed
        // position.
        assertEquals("NO_SATELLITE_POSITIONS", processor.solve(2L, clock, measurements, null).status)
    }

    /**
     * Subframes 1-3 of an IS-GPS-200 LNAV ephemeris as a phone delivers them: ten 30-bit words,
     * each in the low bits of four bytes.
     */
    private fun navigationSubframes(svid: Int, issueOfData: Int = 7): List<IntArray> {
        // The 24 satellites are spread as six planes of four slots; svid 8 gives plane 1, slot 1.
        val plane = (svid - 1) % 6
        val slot = (svid - 1) / 6
        // Gives a value's integer field for a scale factor of 2^exponent, e.g. scaled(0.005, −33)
        // = 0.005 × 2^33 ≈ 42 949 673.
        fun scaled(value: Double, exponent: Int) = (value / Math.pow(2.0, exponent.toDouble())).roundToLong()
        val words = List(3) { LongArray(10) }
        // Writes the low length bits of value, most significant first, from 1-based bit start of
        // the 300-bit subframe. Bit index i lands in word i / 30 at bit 29 − i % 30, so negatives
        // go in as two's complement.
        fun put(subframe: Int, start: Int, length: Int, value: Long) {
            for (bit in 0 until length) {
                if ((value shr (length - 1 - bit)) and 1L == 1L) {
                    val index = start - 1 + bit
                    words[subframe - 1][index / 30] = words[subframe - 1][index / 30] or (1L shl (29 - index % 30))
                }
            }
        }
        // Splits a 32-bit parameter across two words: the top 8 bits at high and the low 24 at
        // low.
        fun put32(subframe: Int, high: Int, low: Int, value: Long) {
            put(subframe, high, 8, value shr 24)
            put(subframe, low, 24, value)
        }
        // The reference time in seconds of week is stored divided by 16.
        val toe = 345_600L
        put(1, 61, 10, 2300L % 1024)
        put(1, 83, 2, 0)
        put(1, 197, 8, scaled(-5e-9, -31))
        put(1, 211, 8, issueOfData.toLong())
        put(1, 219, 16, toe / 16)
        put(1, 249, 16, scaled(1e-11, -43))
        put(1, 271, 22, scaled(1e-5 * (svid % 5 - 2), -31))
        put(2, 61, 8, issueOfData.toLong())
        put(2, 69, 16, scaled(20.0, -5))
        put(2, 91, 16, scaled(1.4e-9, -43))
        // Mean anomaly in semicircles staggers the satellites: 0.5 (90°) between slots of a plane
        // and 0.08 between planes.
        put32(2, 107, 121, scaled(-1.0 + slot * 0.5 + plane * 0.08, -31))
        put(2, 151, 16, scaled(1e-6, -29))
        put32(2, 167, 181, scaled(0.005, -33))
        put(2, 211, 16, scaled(5e-6, -29))
        // √A = 5153.6 m^½ gives A ≈ 26 559 593 m, the radius checked for SV 1.
        put32(2, 227, 241, scaled(5153.6, -19))
        put(2, 271, 16, toe / 16)
        put(3, 61, 16, scaled(1e-7, -29))
        // Right ascension −1 + plane/3 semicircles puts the six planes 60° apart.
        put32(3, 77, 91, scaled(-1.0 + plane / 3.0, -31))
        put(3, 121, 16, scaled(-1e-7, -29))
        // 0.3056 semicircles is an inclination of about 55°.
        put32(3, 137, 151, scaled(0.3056, -31))
        put(3, 181, 16, scaled(200.0, -5))
        put32(3, 197, 211, scaled(0.1, -31))
        put(3, 241, 24, scaled(-2.6e-9, -43))
        put(3, 271, 8, issueOfData.toLong())
        put(3, 279, 14, scaled(1e-10, -43))
        // Each 30-bit word becomes four big-endian bytes (shifts 24, 16, 8, 0), so a subframe is
        // 40 bytes and the top two bits of each group stay zero.
        return words.map { subframe -> IntArray(40) { (subframe[it / 4] shr (24 - 8 * (it % 4))).toInt() and 0xFF } }
    }
}
