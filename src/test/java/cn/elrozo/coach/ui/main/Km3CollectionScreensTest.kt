/*
 * Runs the KM3 collection screen and its editor in Compose under Robolectric. Phone fixes are fed
 * through the shadow LocationManager, and the test answers the system save dialog itself. Once a
 * route is started, the controller's phone-GPS selections reach Km3CollectionViewModel. The test
 * records, marks and ends a route, then finalizes it in the editor. It exports twice: first into a
 * stream that fails, then into a file that is read back and compared with the stored snapshot. A
 * Compose state flag, set by the collection screen's last callback, decides which screen is shown.
 */
package cn.elrozo.coach.ui.main

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import cn.elrozo.coach.awaitUntil
import cn.elrozo.coach.feedGpsFix
import cn.elrozo.coach.data.road.Km3CollectionPhase
import cn.elrozo.coach.data.road.Km3CollectionStore
import cn.elrozo.coach.data.road.Km3SourceMode
import cn.elrozo.coach.data.road.Km3TrackRef
import cn.elrozo.coach.data.road.RoadProjectItem
import cn.elrozo.coach.location.RoadHardwareViewModel
import java.io.File
import java.io.IOException
import java.io.OutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** KM3 v3 collection (route 1001) and its editor (route 1002) on the phone-GPS feed and the system save dialog. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w800dp-h400dp-land")
class Km3CollectionScreensTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val compose = createAndroidComposeRule<ComponentActivity>()

    /** The compose rule starts a bare ComponentActivity, which the app's manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        // The registration runs when the chain is applied, before the compose rule launches its
        // activity. The base statement is returned unchanged.
        base
    }.around(compose)

    /**
     * Owns the view model outside any activity and is cleared after each test so the view model is
     * released.
     */
    private val owner = ViewModelStore()
    private val locationManager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @After
    fun clear() = owner.clear()

    private fun click(text: String) {
        compose.onNodeWithText(text).performClick()
        // Waits for recomposition so the next assertion sees the click's effect.
        compose.waitForIdle()
    }

    @Test
    fun fedFixesAreRecordedAndTheFrozenRouteIsExportedThroughTheSaveDialog() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Permission and consent together let phone GPS start with the screen, which the first
        // wait below relies on.
        app.confirmPermissionConsent(AppPermissionConsent.PRECISE_LOCATION)
        val controller = RoadHardwareViewModel(app).controller
        // The test walks this store directory at the end to find the frozen snapshot file.
        val store = File(app.filesDir, "road-k3-collections-v2")
        val vm = ViewModelProvider(owner, Km3CollectionViewModelFactory(Km3CollectionStore(store)))[Km3CollectionViewModel::class.java]
        vm.create("东门线路", 7L, Km3SourceMode.GPS, 2, 3.5, 1)
        awaitUntil { vm.state.value.createdCollectionId != null }
        val id = vm.state.value.createdCollectionId!!
        // The collection screen's last callback flips this flag to swap in the editor.
        var editorOpen by mutableStateOf(false)
        compose.setContent {
            val state by vm.state.collectAsState()
            val hardware by controller.state.collectAsState()
            if (editorOpen) {
                Km3CollectionEditorScreen(state, vm, listOf(RoadProjectItem("11", "起步", startText = "请起步", endText = "")), "collection_id=$id", {}) {}
            } else {
                Km3CollectionScreen(state, vm, PhoneGpsCollectionUiState(), null, hardware, controller, "collection_id=$id", {}) { editorOpen = true }
            }
        }

        // Consent and permission were given, so phone GPS starts with the screen; its selections
        // reach the view model through the controller binding once the route is started.
        awaitUntil { controller.state.value.locationRunning }
        click("开始")
        awaitUntil { vm.state.value.active?.phase == Km3CollectionPhase.RUNNING }
        // Three fixes 0.0001° apart, about 11 m each, each becoming one track point.
        listOf(22.58, 22.5801, 22.5802).forEach(locationManager::feedGpsFix)
        awaitUntil { vm.state.value.active?.trackPoints?.size == 3 }
        click("打点")
        awaitUntil { vm.state.value.active?.markers?.size == 1 }
        // The marker refers to track point 3, the latest fix when the marker was placed.
        assertEquals(Km3TrackRef(id, 3), vm.state.value.active!!.markers.single().trackRef)
        click("结束")
        awaitUntil { vm.state.value.active?.phase == Km3CollectionPhase.ENDED_EDITABLE }
        // A fix after the end adds nothing.
        locationManager.feedGpsFix(22.5803)
        click("定型编辑")

        click("载入分段")
        // Loading segments must yield exactly one route use before the combination can be
        // confirmed.
        awaitUntil { vm.state.value.root?.annotations?.routeUses?.size == 1 }
        click("确认组合")
        click("冻结快照")
        awaitUntil { vm.state.value.root?.phase == Km3CollectionPhase.FINALIZED }
        assertEquals(3, vm.state.value.root!!.trackPoints.size)

        // A document that cannot be written leaves the snapshot frozen with the failure recorded.
        val document = Uri.parse("content://cn.elrozo.coach.test/km3.json")
        val exported = File(app.cacheDir, "km3.json")
        val resolver = shadowOf(app.contentResolver)
        // Every write throws, so the export fails on its first byte.
        resolver.registerOutputStreamSupplier(document) {
            object : OutputStream() {
                override fun write(b: Int) = throw IOException("存储空间不足")
            }
        }
        val activity = shadowOf(compose.activity)
        // Waits up to 30 s for the screen to open the save dialog, checks its action and suggested
        // file name, and answers it with the document URI.
        fun answerSaveDialog() {
            compose.waitUntil(30_000) { activity.peekNextStartedActivityForResult() != null }
            val request = activity.nextStartedActivityForResult
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
            assertEquals("km3-collection-$id-v1.json", request.intent.getStringExtra(Intent.EXTRA_TITLE))
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(document))
        }
        click("导出 JSON")
        answerSaveDialog()
        awaitUntil { vm.state.value.root?.lastExportError != null }
        assertEquals("存储空间不足", vm.state.value.root!!.lastExportError)
        // The failed export leaves the phase where it was.
        assertEquals(Km3CollectionPhase.FINALIZED, vm.state.value.root!!.phase)

        // Written and read back unchanged, the export marks the route ready to submit.
        resolver.registerOutputStreamSupplier(document) { exported.outputStream() }
        // The read-back supplier lets the export compare what it wrote before marking the route
        // ready.
        resolver.registerInputStreamSupplier(document) { exported.inputStream() }
        compose.waitForIdle()
        click("导出 JSON")
        answerSaveDialog()
        awaitUntil { vm.state.value.root?.phase == Km3CollectionPhase.READY_TO_SUBMIT }
        val descriptor = vm.state.value.root!!.snapshotDescriptors.single()
        // The exported text must match the snapshot file the store holds.
        assertEquals(store.walk().single { it.name == descriptor.fileName }.readText(), exported.readText())
        controller.close()
    }
}
