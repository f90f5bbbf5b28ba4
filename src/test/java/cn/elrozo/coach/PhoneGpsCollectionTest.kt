/*
 * Robolectric tests that drive PhoneGpsCollectionViewModel through phone-GPS route recording,
 * editing, continuation and publishing. Synthetic fixes are fed in through onGpsSnapshot, and
 * captures add route steps at the latest fix. A restart is simulated by clearing the
 * ViewModelStore and building a new view model. That new view model reads the same draft directory
 * and backend. A shared fix counter keeps fix ids and times rising across restarts.
 */
package cn.elrozo.coach

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import cn.elrozo.coach.data.road.PhoneGpsContinuationSettingsStore
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftStore
import cn.elrozo.coach.data.road.PhoneGpsRouteRepository
import cn.elrozo.coach.data.road.PhoneGpsTrackAccessRepository
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.road.TrackOrderAccessResult
import cn.elrozo.coach.location.PhoneGpsAdapterSnapshot
import cn.elrozo.coach.location.PhoneGpsAvailabilityState
import cn.elrozo.coach.location.PhoneGpsMeasurement
import cn.elrozo.coach.ui.main.PhoneGpsCollectionUiState
import cn.elrozo.coach.ui.main.PhoneGpsCollectionViewModel
import cn.elrozo.coach.ui.main.PhoneGpsCollectionViewModelFactory
import java.io.File
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Phone-GPS route collection through PhoneGpsCollectionViewModel, built as MainActivity builds it. */
@RunWith(RobolectricTestRunner::class)
class PhoneGpsCollectionTest {
    private val backend = TestBackend()
    /**
     * Drafts and final files for every route are written here. The directory is deleted after each
     * test.
     */
    private val directory = File(backend.context.filesDir, "phone-gps-routes")
    private val routes = PhoneGpsRouteRepository(api = backend.apiClient.phoneGpsRouteApi)
    /**
     * Replaced on every launch, so each launch gets its own view model instance.
     */
    private var owner = ViewModelStore()
    private lateinit var vm: PhoneGpsCollectionViewModel

    @After
    fun stop() {
        // The store is cleared before its files are deleted and the backend is stopped, so the
        // view model goes away first.
        owner.clear()
        directory.deleteRecursively()
        backend.stop()
    }

    private fun login(user: String = "coach01", password: String = "drive123") = runBlocking {
        backend.authRepository!!.passwordLogin(user, password, "install-1").also { backend.sessionStore.save(it) }
    }

    /** A new owner stands for a restart of the app. */
    private fun launch() {
        // Clearing the old store drops the previous view model. The new one starts with no memory
        // and rebuilds its state from the draft store and the backend.
        owner.clear()
        owner = ViewModelStore()
        val client = backend.apiClient
        vm = ViewModelProvider(owner, PhoneGpsCollectionViewModelFactory(
            catalogDataSource = RoadConfigRepository(client.roadConfigApi),
            routeDataSource = routes,
            draftStore = PhoneGpsRouteDraftStore(directory),
            trackOrderAccessChecker = PhoneGpsTrackAccessRepository(api = client.phoneGpsTrackAccessApi),
            continuationSettingsStore = PhoneGpsContinuationSettingsStore(backend.context),
        ))[PhoneGpsCollectionViewModel::class.java]
    }

    private fun state(): PhoneGpsCollectionUiState = vm.state.value

    private fun after(action: () -> Unit, reached: (PhoneGpsCollectionUiState) -> Boolean) {
        action()
        // The action only starts the work. The wait ends once the latest state meets the
        // condition.
        awaitUntil { reached(state()) }
    }

    /**
     * Shared by every fix in a test, including across launches, so each measurement gets a new id
     * and later timestamps.
     */
    private var fixes = 0L

    /** One phone fix about 11 m north of [index] - 1, heading north, [east] degrees of longitude over. */
    private fun fix(index: Int, east: Double = 0.0) {
        // For n = 3 and index 3 the fix has id "gps:3", latitude 30.0003, wall time
        // 1_700_000_003_000 ms and elapsed time 3_000_000_000 ns. Each step of n adds one second.
        val n = ++fixes
        val measurement = PhoneGpsMeasurement(
            "gps", "gps:$n", 30.0 + index * 0.0001, 120.0 + east, null, 4.0, 8.0, 0.0,
            1_700_000_000_000L + n * 1_000L, n * 1_000_000_000L,
        )
        // Waiting until the state shows this exact measurement ensures that any capture made
        // afterwards uses this fix.
        after({ vm.onGpsSnapshot(PhoneGpsAdapterSnapshot(PhoneGpsAvailabilityState.AVAILABLE, measurement)) }) {
            it.gps.measurement == measurement
        }
    }

    private fun steps() = state().activeRoute!!.routeSteps

    /** Captures at the current fix and waits for the step to be saved. */
    private fun capture(action: () -> Unit) {
        // A capture counts as saved once the route has exactly one more step than before the
        // action.
        val count = steps().size
        after(action) { steps().size == count + 1 }
    }

    /** Creates and opens a route recorded along fixes 1..[points]. */
    private fun newRoute(name: String, points: Int, captures: Map<Int, () -> Unit>): String {
        // After creation, the created uuid is consumed and the route is opened. The wait requires
        // both the open route and the cleared uuid.
        after({ vm.create(name, 501L) }) { it.createdRouteUuid != null }
        val uuid = state().createdRouteUuid!!
        vm.consumeCreatedRoute()
        after({ vm.open(uuid) }) { it.activeRoute?.routeUuid == uuid && it.createdRouteUuid == null }
        for (index in 1..points) {
            fix(index)
            // A capture keyed by an index runs right after the fix with that index.
            captures[index]?.let(::capture)
        }
        return uuid
    }

    @Test
    fun routeIsCollectedEditedReopenedPublishedAndDeleted() {
        login()
        launch()
        // Captures at fixes 2 to 10 give five steps. Project 9, captured twice, becomes a start
        // and an end. The list then ends in a route_finish_manual step that no capture in the map
        // made.
        val uuid = newRoute("东门手机线路", 12, mapOf(
            2 to { vm.captureProject(1) },
            4 to { vm.captureProject(9) },
            6 to { vm.captureProject(9) },
            8 to { vm.captureStandalone("road_tip_slow", null) },
            10 to { vm.captureGps(null) },
        ))
        // The track is checked for at least 10 points out of the 12 fixes fed in.
        assertTrue(state().activeRoute!!.trackPath.size >= 10)
        assertEquals(listOf("project_anchor", "project_anchor", "project_anchor", "standalone_voice", "unassigned_gps", "route_finish_manual"),
            steps().map { it.type })
        assertEquals(listOf("start", "end"), steps().filter { it.itemId == 9 }.map { it.role })
        // The unassigned point is re-associated with 变更车道 in an inline edit.
        val unassigned = steps()[4].routeStepId
        after({ vm.beginInlineEdit(unassigned) }) { it.inlineEdit != null }
        after({ vm.setInlineEditProject(4) }) { it.inlineEdit?.targetItemId == 4 }
        after({ vm.applyInlineEdit() }) { it.inlineEdit == null }
        assertEquals("project_anchor" to 4, steps()[4].type to steps()[4].itemId)
        // The road tip moves to the front.
        after({ vm.moveRouteStepBefore(steps()[3].routeStepId, steps()[0].routeStepId) }) { steps()[0].type == "standalone_voice" }
        assertEquals((1..6).toList(), steps().map { it.order })

        val edited = state().activeRoute!!
        // After a restart the reopened route equals the edited one, so every edit reached the
        // draft store.
        launch()
        after({ vm.open(uuid) }) { it.activeRoute != null }
        assertEquals(edited, state().activeRoute)

        // Saving online publishes version 1, lists the route on the backend and writes a final
        // file into the draft directory.
        after({ vm.saveOnline() }) { it.message == "线路已保存" }
        val published = state().summaries.single { it.routeUuid == uuid }
        assertEquals("published" to 1, published.status to published.version)
        assertEquals(listOf(uuid), runBlocking { routes.listPublished() }.map { it.routeUuid })
        assertTrue(File(directory, "phone-gps-route-$uuid.final.json").isFile)

        // Deleting removes the route from the backend, the draft store and the summaries alike.
        after({ vm.deleteRoute(uuid) }) { it.message == "线路已删除" }
        assertTrue(runBlocking { routes.listPublished() }.isEmpty())
        assertNull(PhoneGpsRouteDraftStore(directory).load(uuid))
        assertTrue(state().summaries.none { it.routeUuid == uuid })
    }

    @Test
    fun partialRecollectionJoinsTheOldRouteOrSkipsTheJoin() {
        login()
        launch()
        newRoute("西门手机线路", 10, mapOf(
            2 to { vm.captureProject(1) },
            5 to { vm.captureProject(11) },
            8 to { vm.captureProject(5) },
        ))
        after({ vm.saveOnline() }) { it.message == "线路已保存" }
        // Continuation starts from the published route. The following fixes run 0.00005 degrees of
        // longitude east of the first recording, alongside the old track.
        after({ vm.beginContinuation(30.0, 45.0) }) { it.activeRoute?.continuationSource != null }
        fix(1, east = 0.00005)
        fix(2, east = 0.00005)
        capture { vm.captureProject(1) }
        awaitUntil { state().continuationCandidate != null }
        // The first candidate is rejected. A later capture of project 11 offers another candidate,
        // and that one is confirmed.
        after({ vm.rejectContinuation() }) { it.continuationCandidate == null }
        fix(4, east = 0.00005)
        fix(5, east = 0.00005)
        capture { vm.captureProject(11) }
        awaitUntil { state().continuationCandidate != null }
        after({ vm.confirmContinuation() }) { it.activeRoute?.continuationSource == null }
        // After the join, the steps hold the new captures 1 and 11 and then the old route's
        // project 5, and they still end with the manual finish.
        assertEquals(listOf(1, 11, 5), steps().mapNotNull { it.itemId })
        assertEquals("route_finish_manual", steps().last().type)
    }

    @Test
    fun trackAccessNeedsLastMonthsOrderAndAnInvalidRouteIsNotUploaded() {
        login()
        launch()
        // No seeded coach paid last month; the order is added on the server's side.
        assertEquals(TrackOrderAccessResult.NoPreviousMonthOrder, runBlocking { vm.checkTrackAccess() })
        // Adds a paid order for user 1 in the previous calendar month, which turns the check into
        // Granted.
        backend.server.state.paidOrders += 1 to YearMonth.now().minusMonths(1)
        assertEquals(TrackOrderAccessResult.Granted, runBlocking { vm.checkTrackAccess() })

        newRoute("无项目线路", 4, mapOf(2 to { vm.captureGps(null) }))
        // A route with no exam-project point fails validation at saveOnline. The first step is
        // marked, and no submit request reaches the backend.
        after({ vm.saveOnline() }) { it.validationIssues.isNotEmpty() }
        assertTrue(state().validationIssues.any { "至少需要一个考试项目点" in it })
        assertEquals(steps()[0].routeStepId, state().validationStepId)
        assertTrue(backend.server.requests.none { it.endsWith("km3-route/submit") })
    }
}
