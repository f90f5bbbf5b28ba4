/*
 * Drives the phone-GPS exam view model end to end against TestBackend's stub server. Robolectric's
 * TextToSpeech shadow stands in for the speech engine. Each test builds its model through exam(),
 * which registers a Chinese voice, completes the engine's init by hand, and waits until speech,
 * routes and students are all ready. drive() feeds fixes and numbers them through the shared fix
 * counter, so each measurement has a distinct id and rising clock values. Spoken text is read back
 * from the last shadow engine. The usage outbox and the session logger share the files under root,
 * and stop() clears the ViewModelStore before the server goes down.
 */
package cn.elrozo.coach

import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import cn.elrozo.coach.core.AppConfig
import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.network.CoachApiClient
import cn.elrozo.coach.data.road.CompatiblePhoneGpsExamCatalogDataSource
import cn.elrozo.coach.data.road.FilePhoneGpsExamSessionLogger
import cn.elrozo.coach.data.road.PhoneGpsExamCatalogRepository
import cn.elrozo.coach.data.road.PhoneGpsExamSelectionStore
import cn.elrozo.coach.data.road.PhoneGpsRouteRepository
import cn.elrozo.coach.data.road.PhoneGpsUsageOutbox
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.student.BoundStudentRepository
import cn.elrozo.coach.location.AdministrativeResolutionStatus
import cn.elrozo.coach.location.AssetOfflineAdministrativeResolver
import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot
import cn.elrozo.coach.location.PhoneGpsAvailabilityState
import cn.elrozo.coach.location.PhoneGpsMeasurement
import cn.elrozo.coach.road.PhoneGpsVoiceSessionStatus
import cn.elrozo.coach.speech.AndroidLocalSpeechModule
import cn.elrozo.coach.speech.LocalSpeechProbeStatus
import cn.elrozo.coach.stub.StubServer
import cn.elrozo.coach.ui.main.PhoneGpsExamViewModel
import cn.elrozo.coach.ui.main.PhoneGpsExamViewModelFactory
import java.io.File
import java.util.Locale
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class PhoneGpsExamTest {
    /**
     * The login runs in the field initializer under runBlocking, so a session exists before
     * catalog, the factory or any test code makes a request.
     */
    private val backend = TestBackend().also { runBlocking { it.authRepository!!.passwordLogin("coach01", "drive123", null) } }
    /**
     * Shared by the usage outbox and the session logger. The outbox test reopens this directory
     * with a second outbox, and the first test reads the event log from it.
     */
    private val root = File(backend.context.filesDir, "phone-gps-exam")
    /**
     * The same catalog serves the view model factory, the outbox built in exam(), and the direct
     * catalog calls in the outbox test.
     */
    private val catalog = catalogOn(backend.apiClient)
    /**
     * Owns every view model created through exam(), so clearing it in stop() ends them.
     */
    private val store = ViewModelStore()

    @After
    fun stop() {
        // Clearing the store first lets the view models end while the stub server is still
        // running.
        store.clear()
        backend.stop()
    }

    /** The catalog as MainActivity builds it over an API client. */
    private fun catalogOn(client: CoachApiClient) = CompatiblePhoneGpsExamCatalogDataSource(
        genuineCatalog = PhoneGpsExamCatalogRepository(client.phoneGpsExamCatalogApi),
        routeDataSource = PhoneGpsRouteRepository(client.phoneGpsRouteApi),
        km3CatalogDataSource = client.fieldApi?.let { FieldRepository(it, client.backupFieldApi) },
    )

    /** The exam view model from its factory as MainActivity builds it, with the speech engine initialised. */
    private fun exam(): PhoneGpsExamViewModel {
        // Without Chinese registered, the shadow engine reports the language as unavailable. The
        // last test shows the probe answers CHINESE_UNAVAILABLE in that case, so speech would
        // never become ready.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        // The fifth Voice argument marks the voice as not needing a network. The last test shows
        // that with the language added but no such voice, a forced probe reports
        // OFFLINE_VOICE_UNAVAILABLE.
        ShadowTextToSpeech.addVoice(Voice("zh-cn-local", Locale.SIMPLIFIED_CHINESE, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        // The factory passes the same catalog as api and into the outbox, so usage records go out
        // through the client the routes came from.
        val factory = PhoneGpsExamViewModelFactory(
            api = catalog,
            studentContextDataSource = BoundStudentRepository(backend.apiClient.boundStudentApi),
            offlineAdministrativeResolver = AssetOfflineAdministrativeResolver(backend.context),
            localSpeechModule = AndroidLocalSpeechModule(backend.context),
            pendingUsageStore = PhoneGpsUsageOutbox(root = root, api = catalog),
            selectionStore = PhoneGpsExamSelectionStore(backend.context),
            sessionLogger = FilePhoneGpsExamSessionLogger(root),
            catalogDataSource = RoadConfigRepository(backend.apiClient.roadConfigApi),
        )
        // Keyed by class in store, so a second exam() call in the same test would return this same
        // instance.
        val model = ViewModelProvider(store, factory)[PhoneGpsExamViewModel::class.java]
        // The engine may not exist yet when the provider returns, and the test cannot answer its
        // init until it does.
        awaitUntil { ShadowTextToSpeech.getLastTextToSpeechInstance() != null }
        // The shadow does not call onInit by itself here. Delivering SUCCESS to the registered
        // listener is what lets speech become ready.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // All three must hold, because the tests pick from routes and students right after exam()
        // returns.
        awaitUntil { model.state.value.speech.ready && model.state.value.routes.isNotEmpty() && model.state.value.students.isNotEmpty() }
        return model
    }

    /**
     * Reads from the most recent engine instance, which is the one exam() initialised. Every
     * utterance the model makes in a test appears here in order.
     */
    private fun spoken(): List<String> = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).spokenTextList

    /**
     * JUnit makes a new test instance per test method, so numbering restarts at zero in each test.
     */
    private var fix = 0

    /** One fix heading north along the seeded route's road, at [latitude]. */
    private fun PhoneGpsExamViewModel.drive(latitude: Double) {
        // Incremented before use, so the first fix is number 1.
        fix += 1
        // The id is "gps:test-N" and longitude is fixed at 120.08. Wall time is the base plus N
        // seconds and elapsed time is N seconds. For example, fix 3 gets time 1_717_300_003_000
        // and elapsed 3_000_000_000.
        val measurement = PhoneGpsMeasurement("gps", "gps:test-$fix", latitude, 120.08, 10.0, 5.0, 8.0, 0.0, 1_717_300_000_000 + fix * 1000L, fix * 1_000_000_000L)
        onGps(PhoneGpsAdapterSnapshot(state = PhoneGpsAvailabilityState.AVAILABLE, measurement = measurement, reason = ""))
        // Waits until this very measurement is the engine's latest, so the caller's next step sees
        // it applied rather than an earlier fix.
        awaitUntil { state.value.engine.latestMeasurement == measurement }
    }

    @Test
    fun examPicksCityFieldAndRouteAndSpeaksTheStepsInOrderAlongGps() {
        val exam = exam()
        val state = exam.state
        // Both the directory and the selected field are set during init, with no call from the
        // test.
        assertEquals("330100", state.value.directory?.cityAdcode)
        assertEquals(701L, state.value.selectedField?.id)

        // Locating the city from the current fix uses the bundled boundaries.
        exam.drive(30.1500)
        // Resolves from the latest fix, so the drive() above must come first. The result arrives
        // asynchronously, hence the wait on both resolvedAdministrative and locatingCity.
        exam.locateCurrentCity()
        awaitUntil { state.value.resolvedAdministrative != null && !state.value.locatingCity }
        assertEquals("330100", state.value.resolvedAdministrative?.cityCode)
        assertEquals("西湖区", state.value.resolvedAdministrative?.districtName)

        // Switching to field 702 leaves the route list empty, and switching back to 701 refills
        // it, so routes follow the selected field.
        exam.selectField(state.value.directory!!.fields.first { it.id == 702L })
        awaitUntil { state.value.selectedField?.id == 702L && !state.value.loading }
        assertTrue(state.value.routes.isEmpty())
        exam.selectField(state.value.directory!!.fields.first { it.id == 701L })
        awaitUntil { state.value.routes.isNotEmpty() }
        // Pinning the route is asynchronous. An empty startGateMessage afterwards means nothing
        // blocks the start.
        exam.selectStudent(state.value.students.first())
        exam.selectRoute(state.value.routes.first { it.id == 9001L })
        awaitUntil { state.value.pinnedRoute != null }
        assertEquals("", state.value.startGateMessage)

        // runButton toggles the session: this press starts it, the next pauses, the next resumes,
        // and after FINISHED a press starts a new run.
        exam.runButton()
        awaitUntil { state.value.engine.status == PhoneGpsVoiceSessionStatus.RUNNING }
        // Starting posts one usage record through the outbox. A pending count of zero means it was
        // submitted before the pause below.
        awaitUntil { backend.server.requests.contains("POST /v2/km3-route/usage") && state.value.usagePendingCount == 0 }

        // Paused, a fix at the first anchor speaks nothing; resumed, the next one does.
        exam.runButton()
        awaitUntil { state.value.engine.status == PhoneGpsVoiceSessionStatus.PAUSED }
        exam.drive(30.1505)
        assertTrue(spoken().isEmpty())
        exam.runButton()
        awaitUntil { state.value.engine.status == PhoneGpsVoiceSessionStatus.RUNNING }
        // After the resume, the walk begins again at 30.1505, because the paused fix there spoke
        // nothing. Each step is 0.0005 degrees north. Waiting for pendingAutomaticUtteranceId to
        // clear lets each automatic utterance settle before the next fix.
        listOf(30.1505, 30.1510, 30.1515, 30.1520, 30.1525).forEach { latitude ->
            exam.drive(latitude)
            awaitUntil { state.value.engine.pendingAutomaticUtteranceId == null }
        }
        exam.manualFinish()
        awaitUntil { state.value.engine.status == PhoneGpsVoiceSessionStatus.FINISHED }
        // Exactly four utterances in this order: the three prompts along the route, then the
        // closing line spoken on manual finish.
        assertEquals(listOf("请起步，注意观察后方来车", "前方路口减速慢行", "请靠边停车", "考试结束"), spoken())
        // The fixes moved north, so the finished run has covered some distance.
        assertTrue(state.value.distanceMeters > 0.0)

        // A new run can be aborted; nothing more is spoken.
        exam.runButton()
        awaitUntil { state.value.engine.status == PhoneGpsVoiceSessionStatus.RUNNING }
        exam.abort()
        awaitUntil { state.value.engine.status == PhoneGpsVoiceSessionStatus.ABORTED }
        // After the abort, a fix at the first anchor adds nothing, so the count stays at the four
        // from the finished run.
        exam.drive(30.1505)
        assertEquals(4, spoken().size)
        // The event log under root still records the earlier finish after the second run was
        // aborted.
        assertTrue(File(root, "phone-gps-exam-events.ndjson").readText().contains("VOICE_ROUTE_FINISHED"))
    }

    @Test
    fun pickingAnotherFieldEndsTheRunningRoute() {
        val exam = exam()
        val state = exam.state
        exam.selectStudent(state.value.students.first())
        exam.selectRoute(state.value.routes.first { it.id == 9001L })
        awaitUntil { state.value.pinnedRoute != null }
        // A fix is in place before the run starts.
        exam.drive(30.1500)
        exam.runButton()
        awaitUntil { state.value.engine.status == PhoneGpsVoiceSessionStatus.RUNNING }
        // The field changes while the session is RUNNING. The test expects this to end the session
        // and drop the route's prompts.
        exam.selectField(state.value.directory!!.fields.first { it.id == 702L })
        awaitUntil { state.value.selectedField?.id == 702L && !state.value.loading }
        // A fix at the old route's first anchor neither brings that route back nor speaks.
        exam.drive(30.1505)
        // Read straight after drive(), which has already waited for the engine to take the fix.
        assertEquals(PhoneGpsVoiceSessionStatus.ABORTED, state.value.engine.status)
        assertTrue(spoken().isEmpty())
    }

    @Test
    fun routeWhoseBodyNoLongerMatchesItsSha256IsRefused() {
        val exam = exam()
        // The test expects pinning route 9002 to fail with a message that names SHA-256.
        exam.selectRoute(exam.state.value.routes.first { it.id == 9002L })
        awaitUntil { exam.state.value.message.isNotBlank() }
        // The message doubles as the assertion text, so a failure shows what the model reported.
        assertTrue(exam.state.value.message, exam.state.value.message.contains("SHA-256"))
        // A refused route is never pinned.
        assertNull(exam.state.value.pinnedRoute)
    }

    @Test
    fun usageOutboxKeepsRecordsWhileTheServerIsDownAndFlushesThemLater() = runBlocking {
        // Fetched online first, so both outboxes below queue the same pinned route.
        val route = catalog.pinnedRoute(9001)
        // A server started and stopped at once leaves a base URL with nothing listening, so every
        // request through it fails.
        val down = StubServer().start().also { it.stop() }
        // This client supplies no token and does nothing when asked to invalidate the session.
        val offline = CoachApiClient(AppConfig.fromBuildConfig(down.baseUrl), { null }, {})
        val waiting = PhoneGpsUsageOutbox(root = root, api = catalogOn(offline))
        waiting.enqueue(route)
        // Queuing the same route twice keeps two records; duplicates are not merged.
        waiting.enqueue(route)
        val failed = waiting.flush()
        assertEquals(0, failed.submitted)
        assertEquals(2, failed.pending)
        // The failed flush reports a non-blank error and submits nothing.
        assertTrue(failed.lastError.isNotBlank())

        // Another outbox on the same files, as after a restart with the network back.
        val later = PhoneGpsUsageOutbox(root = root, api = catalog)
        // This outbox reads the two records left on disk under root by the first one.
        assertEquals(2, later.pendingCount())
        assertEquals(2, later.flush().submitted)
        assertEquals(0, later.pendingCount())
        // Both records were counted by the server, so route 9001 under field 701 shows a use count
        // of two.
        assertEquals(2L, catalog.routes(701).first { it.id == 9001L }.useCount)
    }

    @Test
    fun offlineLookupAndSpeechProbeReportWhatTheyCannotDo() = runBlocking {
        val resolver = AssetOfflineAdministrativeResolver(backend.context)
        // A point far outside the bundled boundaries resolves to NOT_FOUND but still reports the
        // asset revision it searched.
        val far = resolver.resolve(PhoneGpsMeasurement("gps", "gps:far", 0.0, 0.0, null, 5.0, null, null, 1L, 1L))
        assertEquals(AdministrativeResolutionStatus.NOT_FOUND, far.status)
        assertEquals("plain-sample-1", far.assetRevision)
        // A NaN latitude is rejected as INVALID_MEASUREMENT rather than searched.
        val broken = resolver.resolve(PhoneGpsMeasurement("gps", "gps:nan", Double.NaN, 120.0, null, 5.0, null, null, 1L, 1L))
        assertEquals(AdministrativeResolutionStatus.INVALID_MEASUREMENT, broken.status)

        val speech = AndroidLocalSpeechModule(backend.context)
        // Unconfined runs probe() on this thread up to its first suspension, which creates the
        // engine. The test can then answer its init before awaiting the result.
        val first = CoroutineScope(Dispatchers.Unconfined).async { speech.probe() }
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // This test added no language, so the first probe finds Chinese unavailable.
        assertEquals(LocalSpeechProbeStatus.CHINESE_UNAVAILABLE, first.await().status)
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE)
        // Remembered until forced.
        assertEquals(LocalSpeechProbeStatus.CHINESE_UNAVAILABLE, speech.probe().status)
        // A forced probe sees the newly added language. No local voice was registered in this
        // test, so it stops at OFFLINE_VOICE_UNAVAILABLE.
        assertEquals(LocalSpeechProbeStatus.OFFLINE_VOICE_UNAVAILABLE, speech.probe(force = true).status)
    }
}
