/*
 * Checks the road-plan screens on the view models MainActivity uses. The first test renders the
 * home list over a file-backed Km3CollectionViewModel and creates a collection from the dialog.
 * The second drives the collect screen of a RoadPlanViewModel draft with simulated GPS fixes. Both
 * seed data and wait for the created id before setContent, so the screen opens on existing data.
 * Leaving the collect screen is modelled by dropping it from composition, which must pause
 * collection and stop recording.
 */
package cn.elrozo.coach.ui.main

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import cn.elrozo.coach.TestBackend
import cn.elrozo.coach.awaitUntil
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.RoadAddressSelection
import cn.elrozo.coach.data.road.Km3CollectionStore
import cn.elrozo.coach.data.road.Km3SourceMode
import cn.elrozo.coach.data.road.RoadCollectionIntent
import cn.elrozo.coach.data.road.RoadPlanDraftStore
import cn.elrozo.coach.data.road.RoadPlanRepository
import cn.elrozo.coach.location.RoadHardwareState
import cn.elrozo.coach.location.RoadHardwareViewModel
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/** The road-plan home and collect screens on the view models and location controller MainActivity builds. */
@RunWith(RobolectricTestRunner::class)
class RoadPlanScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Applied only through the RuleChain below, after the activity is registered.
     */
    val compose = createComposeRule()

    /** The compose rule starts a bare ComponentActivity, which the app's manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }.around(compose)

    @Test
    fun homeListsCollectionsAndCreatesOneThatOpens() {
        // Owner of the collection view model, cleared at the end of the test.
        val owner = ViewModelStore()
        // The store writes into the app's files directory; the seed and the dialog's creation both
        // land there.
        val km3 = ViewModelProvider(owner, Km3CollectionViewModelFactory(Km3CollectionStore(File(app.filesDir, "road-k3-collections-v2"))))[Km3CollectionViewModel::class.java]
        // Seeds one collection, so the list has an existing entry beside the one the dialog
        // creates.
        km3.create("东环一号线", 601, Km3SourceMode.RTK, 2, 3.5, 1)
        awaitUntil { km3.state.value.createdCollectionId != null }
        // Consumed before setContent, so the seed's created id is not pending when the screen
        // first reads state.
        km3.consumeCreatedCollection()
        // An address state whose km3 selection holds one field; the create dialog should show that
        // field's name.
        val address = RoadAddressUiState(km3 = RoadAddressSubjectState(3, RoadAddressSelection(field = AddressItem("601", "白云考场", ""))))
        var opened: String? = null
        compose.setContent {
            val state by km3.state.collectAsState()
            // rememberSaveable holds the dialog's open flag, which is passed down with its setter.
            var createOpen by rememberSaveable { mutableStateOf(false) }
            // The create lambda forwards all six dialog values to km3.create, and the { opened =
            // it } callback receives the key to open.
            RoadPlanHomeScreen(
                address, state, PhoneGpsCollectionUiState(), RoadHardwareState(), true,
                createOpen, { createOpen = it }, {}, {},
                { name, fieldId, mode, count, width, index -> km3.create(name, fieldId, mode, count, width, index) },
                km3::consumeCreatedCollection, {}, {}, { opened = it }, {}, km3::deleteCollection, {},
            )
        }
        compose.onNodeWithText("东环一号线").assertExists()
        compose.onNodeWithText("新增线路").performClick()
        compose.onNodeWithText("白云考场", substring = true).assertExists()
        compose.onNodeWithText("线路名称").performTextInput("西环二号线")
        compose.onNodeWithText("RTK").performClick()
        compose.onNodeWithText("创建").performClick()
        // Opening follows the asynchronous create; the wait allows up to 30 s.
        compose.waitUntil(30_000) { opened != null }
        // The key opened must be the local key of the new collection, found by its unique name.
        assertEquals(opened, km3.state.value.summaries.single { it.name == "西环二号线" }.localKey)
        compose.onNodeWithText("西环二号线").assertExists()
        compose.onNodeWithText("东环一号线").assertExists()
        owner.clear()
    }

    @Test
    fun collectScreenRecordsPhoneGpsFixesUntilItIsLeft() {
        // Only this test needs the server, for the road-plan API.
        val backend = TestBackend()
        runBlocking { backend.authRepository!!.passwordLogin("coach01", "drive123", null) }
        // Built directly rather than through a provider.
        val vm = RoadPlanViewModel(RoadPlanRepository(api = backend.apiClient.roadPlanApi), RoadPlanDraftStore(File(app.filesDir, "road-plans")))
        vm.create("白云二号线", 3, 601, "考场大门")
        awaitUntil { vm.uiState.value.createdDraftId != null }
        val id = vm.uiState.value.createdDraftId!!
        // The created draft id is consumed once it has been read.
        vm.consumeCreatedDraft(id)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        app.confirmPermissionConsent(AppPermissionConsent.PRECISE_LOCATION)
        val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Permission, consent and an enabled GPS provider are set before the controller is built.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val controller = RoadHardwareViewModel(app).controller
        var shown by mutableStateOf(true)
        compose.setContent {
            val state by vm.uiState.collectAsState()
            val hardware by controller.state.collectAsState()
            // The screen takes the draft id from the query string; shown decides whether it is in
            // composition.
            if (shown) RoadPlanCollectScreen(MainUiState(), state, vm, hardware, controller, "id=$id", {}, {}, {})
        }
        // The screen loads the draft named by that id.
        compose.waitUntil(30_000) { vm.uiState.value.draft?.id == id }
        compose.onNodeWithText("开始采集").performClick()
        // Fixes are fed only after the draft's intent is RUNNING.
        compose.waitUntil(30_000) { vm.uiState.value.draft?.intent == RoadCollectionIntent.RUNNING }
        // Fix i lies i × 0.0001 degrees north of 23.18, with the clock 1.1 s later than for the
        // previous fix.
        fun feed(i: Int) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 23.18 + i * 0.0001
                longitude = 113.27
                accuracy = 3f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Idling lets the main looper deliver the fix.
            compose.waitForIdle()
        }
        (0..3).forEach(::feed)
        compose.waitUntil(30_000) { vm.uiState.value.draft?.mainTrack?.points?.size == 4 }
        compose.onNodeWithText("主轨迹 4 点", substring = true).assertExists()

        // Leaving pauses and unbinds, so a later fix is not recorded.
        shown = false
        compose.waitForIdle()
        // The pause happens asynchronously after disposal, so the draft's intent is polled.
        awaitUntil { vm.uiState.value.draft?.intent == RoadCollectionIntent.PAUSED }
        feed(4)
        // The fix fed after leaving is not recorded, so the count stays at four.
        assertEquals(4, vm.uiState.value.draft?.mainTrack?.points?.size)
        // The controller was not built through a view-model store, so it is closed here along with
        // the backend.
        controller.close()
        backend.stop()
    }
}
