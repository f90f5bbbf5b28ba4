/*
 * Checks the location controller that RoadHardwareViewModel builds against Robolectric's
 * LocationManager, a shadow Bluetooth socket with a scripted receiver behind it, and a loopback
 * NTRIP caster. One test feeds phone fixes and reads the selection and phone-GPS snapshots that
 * the controller pushes to bound sinks. Another drives LocationSelectionEngine directly under a
 * hand-set clock to show how each source policy chooses between phone and RTK fixes. The last two
 * cover CORS profile storage and the full path from receiver and caster to an RTK FIX. The module
 * tests in this package reuse pairStubRtkReceiver and RTK_ADDRESS.
 */
package cn.elrozo.coach.location

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import cn.elrozo.coach.awaitUntil
import cn.elrozo.coach.stub.StubNtripCaster
import cn.elrozo.coach.stub.StubRtkReceiver
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * The location hardware hub as RoadHardwareViewModel builds it: phone GPS through Robolectric's
 * LocationManager, the RTK receiver stand-in behind the shadow Bluetooth socket, and the NTRIP
 * caster replacement on loopback.
 */
@RunWith(RobolectricTestRunner::class)
class LocationHardwareTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Stamps the fix with the wall clock and the shadow elapsed-realtime clock, so advancing
     * ShadowSystemClock ages it.
     */
    private fun fix(latitude: Double, longitude: Double, accuracy: Float, provider: String = LocationManager.GPS_PROVIDER) =
        Location(provider).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.accuracy = accuracy
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }

    private fun feed(location: Location) {
        shadowOf(locationManager).simulateLocation(location)
        // The shadow delivers fixes through the main looper. Idling it makes the sinks run before
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun phoneGpsFixesBecomeSelectionsByTheSamplingRules() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val controller = RoadHardwareViewModel(app).controller
        val selections = mutableListOf<LocationSelectionSnapshot>()
        val phone = mutableListOf<PhoneGpsAdapterSnapshot>()
        controller.bindCollectionSelectionSink(this) { selections += it }
        controller.bindPhoneGpsSink(this) { phone += it }
        controller.selectPolicy(LocationSourcePolicy.PHONE_GPS_ONLY)

        // Null means the start succeeded, and the start also launches the foreground location
        // service checked next.
        assertNull(controller.startLocation())
        assertEquals(
            CoachLocationForegroundService::class.java.name,
            shadowOf(app).nextStartedService.component?.className,
        )
        // A 3 m first fix opens track sample 1 of segment 1 and is graded EXCELLENT.
        feed(fix(22.58, 113.08, 3f))
        var selection = selections.last()
        assertEquals(LocationSelectionState.AVAILABLE, selection.status.state)
        assertEquals(LocationSampleSource.GPS, selection.currentSample?.source)
        assertEquals(LocationSampleUsage.TRACK_AND_PROJECT, selection.currentSample?.usage)
        assertEquals(1L to 1L, selection.trackSampleSequence to selection.trackSegmentSequence)
        assertEquals(PhoneGpsAccuracyGrade.EXCELLENT, phone.last().accuracyGrade)
        assertTrue(controller.state.value.examCoordinateUsable)

        // Standing still (0.1 m) adds no track sample; 10 m on does.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
        // 0.000001° of latitude is about 0.11 m. The current sample moves, but no track sample is
        // added.
        feed(fix(22.580001, 113.08, 3f))
        assertEquals(1L, selections.last().trackSampleSequence)
        assertEquals(22.580001, selections.last().currentSample!!.latitude, 1e-9)
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
        // 0.00009° of latitude, about 10 m on from 22.58, makes track sample 2.
        feed(fix(22.58009, 113.08, 3f))
        assertEquals(2L, selections.last().trackSampleSequence)

        // Too coarse: the selection waits and the adapter rejects it, with the episode ended.
        val episode = phone.last().episodeId
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
        // A 25 m accuracy is too coarse for both the selection and the phone adapter.
        feed(fix(22.5801, 113.08, 25f))
        selection = selections.last()
        assertEquals(LocationSelectionState.WAITING_QUALITY, selection.status.state)
        assertNull(selection.currentSample)
        assertEquals(PhoneGpsRejectionCode.ACCURACY_TOO_LOW, phone.last().rejectionCode)

        // Back to a good fix: a new track segment and a new adapter episode.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
        // At 4 m the fix is usable again. After the gap it becomes sample 3 in a new segment 2.
        feed(fix(22.5802, 113.08, 4f))
        assertEquals(3L to 2L, selections.last().trackSampleSequence to selections.last().trackSegmentSequence)
        assertTrue(phone.last().available && phone.last().episodeId != episode)
        // A network fix is not phone GPS for the adapter.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
        // A separate adapter, not the controller's, is enough to check the provider rule on its
        // own.
        assertEquals(
            PhoneGpsRejectionCode.PROVIDER_NOT_GPS,
            PhoneGpsCollectionAdapter().updateLocation(fix(22.58, 113.08, 3f, LocationManager.NETWORK_PROVIDER)).rejectionCode,
        )

        // Fixes expire after sampleFreshnessMs without new callbacks.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4))
        // Four seconds without a fix leaves no usable sample, so the selection waits for GPS.
        assertEquals(LocationSelectionState.WAITING_GPS, controller.currentSelectionSnapshot().status.state)
        controller.stopLocation()
        assertEquals(PhoneGpsRejectionCode.LOCATION_STOPPED, phone.last().rejectionCode)
        controller.close()
    }

    @Test
    fun sourcePolicyDecidesWhichFixIsAccepted() {
        // The engine reads its time from this lambda, so raising now ages every sample fed
        // earlier.
        var now = 30_000_000_000L
        val engine = LocationSelectionEngine(TrackSamplingOptions(5.0)) { now }
        // Each snapshot carries the value of now when it is built. hAcc is 0.02 unless it is
        // given.
        fun rtk(type: RtkFixType, hAcc: Double = 0.02) = RtkFixSnapshot(
            22.58, 113.08, 12.0, 8.0, 90.0, type, 1.0, 0.7, 1.0, 1.2, hAcc, 0.03, 18, 18, "020000.00", now,
        )
        val phone = PhoneGpsSample(latitude = 22.581, longitude = 113.081, accuracyMeters = 4.0, usedSatellites = 12, timeMs = 1L, elapsedRealtimeNanos = now)

        engine.updatePhoneGps(phone)
        engine.updateRtkLink(true)
        // Auto prefers RTK, but until three fixed epochs it falls back to the phone.
        engine.setPolicy(LocationSourcePolicy.AUTO_RTK_PREFERRED)
        // The first FIX epoch counts 1 of the 3 needed, so the phone sample is still selected.
        assertEquals(LocationSampleSource.GPS, engine.updateRtk(rtk(RtkFixType.FIX)).currentSample?.source)
        engine.updateRtk(rtk(RtkFixType.FIX))
        val fixed = engine.updateRtk(rtk(RtkFixType.FIX))
        assertEquals(LocationSampleQuality.RTK_FIX, fixed.currentSample?.quality)
        assertEquals(3 to 3, fixed.status.confirmedEpochs to fixed.status.requiredEpochs)
        // Phone only ignores the receiver.
        assertEquals(LocationSampleSource.GPS, engine.setPolicy(LocationSourcePolicy.PHONE_GPS_ONLY).currentSample?.source)

        // A good float is kept for the track only under graded rules, refused under strict ones,
        // and a float above the accuracy limit is refused by both.
        engine.setPolicy(LocationSourcePolicy.RTK_GRADED)
        // Moved 0.2 s on, so the float epoch is newer than the fixes before it.
        now += 200_000_000L
        val graded = engine.updateRtk(rtk(RtkFixType.FLOAT, hAcc = 0.5))
        assertEquals(LocationSampleUsage.TRACK_ONLY, graded.currentSample?.usage)
        // The same float is refused as soon as the policy turns strict.
        assertEquals(LocationSelectionState.WAITING_QUALITY, engine.setPolicy(LocationSourcePolicy.RTK_STRICT).status.state)
        engine.setPolicy(LocationSourcePolicy.RTK_GRADED)
        // A float with hAcc 1.5 m gives no sample, where the 0.5 m one above did.
        assertNull(engine.updateRtk(rtk(RtkFixType.FLOAT, hAcc = 1.5)).currentSample)
        // The float epoch reset the count, so a FIX needs three epochs again.
        assertEquals(1, engine.updateRtk(rtk(RtkFixType.FIX)).status.confirmedEpochs)

        // A dropped link leaves strict rules waiting for RTK, and auto back on the phone.
        engine.updateRtkLink(false)
        assertEquals(LocationSelectionState.WAITING_RTK, engine.setPolicy(LocationSourcePolicy.RTK_STRICT).status.state)
        // One second later the phone fix is stamped anew, so it counts as fresh again.
        now += 1_000_000_000L
        engine.updatePhoneGps(phone.copy(elapsedRealtimeNanos = now))
        assertEquals(LocationSampleSource.GPS, engine.setPolicy(LocationSourcePolicy.AUTO_RTK_PREFERRED).currentSample?.source)
        // Poor phone accuracy is not accepted.
        assertEquals(
            LocationSelectionState.WAITING_QUALITY,
            engine.updatePhoneGps(phone.copy(accuracyMeters = 15.0, elapsedRealtimeNanos = now)).status.state,
        )
    }

    @Test
    fun corsProfilesAreSavedSelectedAndDeleted() {
        val controller = RoadHardwareViewModel(app).controller
        val first = CorsProfile(name = "佛山", host = "127.0.0.1", mountpoint = "RTCM32_GNSS", username = "cors01", password = "ntrip123")
        val second = first.copy(id = "second", name = "广州", mountpoint = "RTCM33_GRCE")
        // Returns null on success and the manager's message on refusal.
        assertNull(controller.saveCorsProfile(first))
        assertNull(controller.saveCorsProfile(second))
        assertEquals(listOf("佛山", "广州"), controller.state.value.corsProfiles.map { it.name })
        // Saving selects, so the link state points at the last profile saved, id "second".
        assertEquals("second", controller.state.value.corsLinkState.profileId)
        // Invalid profiles are refused with the manager's message.
        assertEquals("CORS 端口无效", controller.saveCorsProfile(first.copy(port = 0)))
        assertEquals("CORS 服务地址格式无效，请只填写主机名或 IP", controller.saveCorsProfile(first.copy(host = "ntrip://x")))
        // Deleting the selected profile moves the selection to the remaining one.
        controller.deleteCorsProfile("second")
        assertEquals(listOf(first.id), controller.state.value.corsProfiles.map { it.id })
        assertEquals(first.id, controller.state.value.corsLinkState.profileId)
        // A failed delete returns nothing; the failure shows up as the state message.
        controller.deleteCorsProfile("missing")
        assertEquals("CORS账号删除失败", controller.state.value.message)
        // Profiles persist for the next controller, passwords included.
        assertEquals("ntrip123", RoadHardwareViewModel(app).controller.state.value.corsProfiles.single().password)
    }

    @Test
    fun rtkReceiverGetsCorsCorrectionsAndReachesAFixedSolution() {
        val address = RTK_ADDRESS
        val receiver = pairStubRtkReceiver(app)
        val caster = StubNtripCaster().start()
        val controller = RoadHardwareViewModel(app).controller
        try {
            // The wrong password makes the caster refuse first, so the 401 path runs before the
            // working one.
            val profile = CorsProfile(name = "佛山", host = "127.0.0.1", port = caster.port, mountpoint = "RTCM32_GNSS", username = "cors01", password = "wrong")
            assertNull(controller.saveCorsProfile(profile))
            controller.setCollectionSamplingEnabled(true)
            // A single call connects both the paired receiver and the selected CORS profile.
            controller.connectSavedRtkAndCors()

            // The version is known only once the receiver has replied, so waiting for it waits for
            // a live link.
            awaitUntil { controller.state.value.rtkLinkState.firmwareVersion != null }
            val link = controller.state.value.rtkLinkState
            assertEquals("connected", link.connectionState)
            assertEquals(address, link.deviceAddress)
            assertEquals("UM982", link.receiverModel)
            // The controller's commands sent on connect reached the receiver.
            assertTrue(receiver.commands.containsAll(listOf("VERSIONA", "GNGGA 0.2")))
            awaitUntil { controller.state.value.rtkFix != null }

            // The caster refuses the wrong password; saving the right one reconnects.
            awaitUntil { caster.logins.contains("RTCM32_GNSS cors01 refused") }
            // The caster's refusal appears as a link error carrying the HTTP status.
            awaitUntil { controller.state.value.corsLinkState.lastError?.contains("401") == true }
            // Saving the selected profile again with the right password is enough to reconnect.
            assertNull(controller.saveCorsProfile(profile.copy(password = "ntrip123")))
            awaitUntil(20_000) { controller.state.value.corsLinkState.connectionState == "connected" && receiver.rtcmFrames > 0 }
            // Every forwarded RTCM frame reached the receiver intact.
            assertEquals(0, receiver.invalidRtcmFrames)

            // With corrections the receiver reports FIX, and after three epochs it is selected.
            awaitUntil { controller.state.value.selection.currentSample?.quality == LocationSampleQuality.RTK_FIX }
            assertEquals(LocationSampleUsage.TRACK_AND_PROJECT, controller.state.value.selection.currentSample?.usage)
            assertNotNull(controller.state.value.rtkFix?.ageOfCorrectionSec)
            // The client sends the receiver position back to the caster as GGA.
            awaitUntil { caster.receivedGga.any { it.startsWith("\$GNGGA") && it.contains("2234.") } }
            awaitUntil { controller.state.value.corsLinkState.framesForwarded > 0 }

            // CORS drops at once, while the RTK link closes later, hence the wait on it only.
            controller.usePhoneGps()
            assertEquals("disconnected", controller.state.value.corsLinkState.connectionState)
            awaitUntil { controller.state.value.rtkLinkState.connectionState == "disconnected" }
            assertEquals(LocationSourcePolicy.PHONE_GPS_ONLY, controller.state.value.selection.policy)
        } finally {
            // The controller closes first, before its receiver and caster are stopped.
            controller.close()
            receiver.stop()
            caster.stop()
        }
    }
}

internal const val RTK_ADDRESS = "00:11:22:33:44:55"

/**
 * Pairs a receiver named RTK-UM982 at [RTK_ADDRESS] and puts the RTK receiver stand-in at the far
 * end of its socket: the shadow hands every RFCOMM connect the same socket.
 */
internal fun pairStubRtkReceiver(app: Application): StubRtkReceiver {
    // Newer Android versions require these permissions for bonded devices and RFCOMM sockets.
    shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
    val adapter = BluetoothAdapter.getDefaultAdapter()
    shadowOf(adapter).setEnabled(true)
    val device = adapter.getRemoteDevice(RTK_ADDRESS)
    shadowOf(device).setName("RTK-UM982")
    shadowOf(adapter).setBondedDevices(setOf(device))
    // The shadow hands this socket to every later RFCOMM connect, so attaching to its streams here
    // wires the controller to the receiver.
    val socket = shadowOf(device.createRfcommSocketToServiceRecord(ExternalRtkManager.SPP_UUID))
    // 200 positions stepping north by 0.00001°, about 1.1 m each, from 22.58 to 22.58199.
    return StubRtkReceiver(List(200) { 22.58 + it * 0.00001 to 113.08 })
        .attach(socket.outputStreamSink, socket.inputStreamFeeder)
}
