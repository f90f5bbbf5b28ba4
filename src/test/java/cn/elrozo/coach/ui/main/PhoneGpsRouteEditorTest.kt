/*
 * Runs the phone-GPS route editor end to end under Robolectric. The test logs in, builds
 * PhoneGpsCollectionViewModel from repositories over the test backend's API client, creates a
 * route, and then shows the editor bound to a RoadHardwareViewModel controller. Fixes are injected
 * by advancing the shadow clock, simulating LocationManager locations and idling the main looper.
 * The single test walks an order that matters: record points, add a step, publish (which stops
 * recording), then open the track, which is refused at first and allowed once the server holds a
 * paid order for last month.
 */
package cn.elrozo.coach.ui.main

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import cn.elrozo.coach.TestBackend
import cn.elrozo.coach.awaitUntil
import cn.elrozo.coach.data.road.PhoneGpsContinuationSettingsStore
import cn.elrozo.coach.data.road.PhoneGpsRouteDraftStore
import cn.elrozo.coach.data.road.PhoneGpsRouteRepository
import cn.elrozo.coach.data.road.PhoneGpsTrackAccessRepository
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.location.RoadHardwareViewModel
import java.io.File
import java.time.Duration
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast

/**
 * The phone-GPS route editor as route 1001 shows it: the view model built as MainActivity builds
 * it against the backend's replacement, fixes fed through Robolectric's LocationManager to the
 * location hardware hub the editor binds.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneGpsRouteEditorTest {
    /** Effects run on the main looper as in the app, so the track check's toast has a looper. */
    @OptIn(ExperimentalTestApi::class)
    private val compose = createComposeRule(Dispatchers.Main)

    /** The compose rule starts a bare ComponentActivity, which the app's manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Registered when the chain is applied, before the compose rule launches its activity.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        base
    }.around(compose)

    /**
     * Each test instance owns its backend, stopped in stop().
     */
    private val backend = TestBackend()
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Draft files are written here and deleted after the test, so a later run starts with no
     * drafts.
     */
    private val directory = File(app.filesDir, "phone-gps-routes")
    /**
     * Owner of the view model; clearing it calls the view model's onCleared.
     */
    private val owner = ViewModelStore()

    @After
    fun stop() {
        // The view model is cleared first, then its files are removed, and the server it talks to
        // is stopped last.
        owner.clear()
        directory.deleteRecursively()
        backend.stop()
    }

    /**
     * The session is saved to the backend's store as well as returned.
     */
    private fun login(user: String, password: String) = runBlocking {
        backend.authRepository!!.passwordLogin(user, password, "install-1").also { backend.sessionStore.save(it) }
    }

    /**
     * Polls arbitrary state, then idles compose once more so the screen reflects that state before
     * the next finder.
     */
    private fun await(condition: () -> Boolean) {
        awaitUntil(condition = condition)
        compose.waitForIdle()
    }

    /**
     * Counts the fixes fed so far. The n-th fix lies at latitude 30.0 + n × 0.0001, so the sixth
     * lies at 30.0006.
     */
    private var north = 0

    /** One phone fix about 11 m north of the last, a little over a second later. */
    private fun feed() {
        // The shadow clock does not move on its own; without this every fix would carry the same
        // time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // Pre-increment, so the first fix is already one step north of 30.0.
            latitude = 30.0 + ++north * 0.0001
            longitude = 120.0
            accuracy = 4f
            time = System.currentTimeMillis()
            // Both times are read after the advance, so the fix agrees with the shadow clock.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        // Idles the main looper so listeners posted there receive the fix before the test reads
        // state.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun editorRecordsFedFixesCapturesPublishesAndTheTrackNeedsLastMonthsOrder() {
        login("coach01", "drive123")
        // Fine permission, an enabled GPS provider and the app's precise-location consent are all
        // in place before the editor asks for location.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        app.confirmPermissionConsent(AppPermissionConsent.PRECISE_LOCATION)
        val client = backend.apiClient
        // Built through the factory over the backend's APIs; the provider keys the instance by
        // class in owner.
        val vm = ViewModelProvider(owner, PhoneGpsCollectionViewModelFactory(
            catalogDataSource = RoadConfigRepository(client.roadConfigApi),
            routeDataSource = PhoneGpsRouteRepository(api = client.phoneGpsRouteApi),
            draftStore = PhoneGpsRouteDraftStore(directory),
            trackOrderAccessChecker = PhoneGpsTrackAccessRepository(api = client.phoneGpsTrackAccessApi),
            continuationSettingsStore = PhoneGpsContinuationSettingsStore(app),
        ))[PhoneGpsCollectionViewModel::class.java]
        // The route is created first, because the editor below opens on the uuid this produces.
        vm.create("北门手机线路", 501L)
        awaitUntil { vm.state.value.createdRouteUuid != null }
        val uuid = vm.state.value.createdRouteUuid!!
        // Consumes the created uuid after it has been read into a local.
        vm.consumeCreatedRoute()
        val controller = RoadHardwareViewModel(app).controller
        compose.setContent {
            val state by vm.state.collectAsState()
            val hardware by controller.state.collectAsState()
            // The editor receives route state, hardware state and the controller, so it can start
            // location itself.
            PhoneGpsRouteEditor(uuid, state, vm, hardware, controller) {}
        }
        // Waits until the editor has opened this route and location is running; fixes fed earlier
        // would reach no listener.
        await { vm.state.value.activeRoute?.routeUuid == uuid && controller.state.value.locationRunning }
        // With the server's project dictionary loaded, each tile keeps its own project's name.
        await { vm.state.value.projectItemsLoaded }
        compose.onNodeWithText("加减档位操作").assertExists()

        repeat(3) { feed() }
        // Three fixes give three track points.
        await { vm.state.value.activeRoute!!.trackPath.size == 3 }
        compose.onNodeWithText("起步").performClick()
        // Tapping the tile adds a route step; the wait checks for a step with item id 1.
        await { vm.state.value.activeRoute!!.routeSteps.any { it.itemId == 1 } }
        compose.onNodeWithText("1. 起步").assertExists()
        repeat(2) { feed() }
        // Recording goes on after the step: five points in all.
        await { vm.state.value.activeRoute!!.trackPath.size == 5 }

        // Publishing goes through the confirm dialog; the published route stops recording.
        compose.onNodeWithText("发布").performClick()
        // Two nodes carry this text, the toolbar button and the dialog's confirm; the last match
        // is the dialog's.
        compose.onAllNodesWithText("发布").onLast().performClick()
        await { vm.state.value.message == "线路已保存" }
        // The first publish gives server version 1.
        assertEquals(1, vm.state.value.activeRoute!!.serverVersion)
        feed()
        // The sixth fix still reaches the GPS measurement, so it was delivered.
        await { vm.state.value.gps.measurement?.latitude == 30.0 + 6 * 0.0001 }
        // The track stays at five points, because the published route no longer records.
        assertEquals(5, vm.state.value.activeRoute!!.trackPath.size)

        // No seeded coach paid last month: the track stays closed with the refusal shown.
        compose.onNodeWithText("查看轨迹").performClick()
        // The toast comes from an effect on the main looper, which is why the compose rule runs on
        // Dispatchers.Main.
        await { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("上个自然月没有有效付费订单，暂不能使用轨迹功能", ShadowToast.getTextOfLatestToast())
        // The track view's back label is absent, so the editor did not switch to the track.
        assertTrue(compose.onAllNodesWithText("返回编辑").fetchSemanticsNodes().isEmpty())

        // With last month's order added on the server, the track opens, and the top bar's back
        // returns to editing.
        backend.server.state.paidOrders += 1 to YearMonth.now().minusMonths(1)
        compose.onNodeWithText("查看轨迹").performClick()
        await { compose.onAllNodesWithText("返回编辑").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("返回编辑").performClick()
        // Back has returned to the editor, whose track button is shown again.
        compose.onNodeWithText("查看轨迹").assertExists()
    }
}
