/*
 * Drives a Km3CollectionViewModel, built on a file-backed Km3CollectionStore, through a whole
 * local collection: create, open, start, location fixes, field markers, end, route uses,
 * composition, freeze, export, verify and delete. Each step calls one view-model method and then
 * polls its state until a predicate holds, so steps never overlap. A fresh ViewModelStore stands
 * for a restart of the app, so whatever the store saved has to come back from disk. The assertions
 * check phases, freeze issues, the canonical export and its SHA-256, and the files left in the
 * directory.
 */
package cn.elrozo.coach

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import cn.elrozo.coach.data.road.Km3CollectionPhase
import cn.elrozo.coach.data.road.Km3CollectionStore
import cn.elrozo.coach.data.road.Km3JsonCanonicalizer
import cn.elrozo.coach.data.road.Km3SourceMode
import cn.elrozo.coach.data.road.Km3TrackRef
import cn.elrozo.coach.location.AcceptedLocationSample
import cn.elrozo.coach.location.LocationSampleQuality
import cn.elrozo.coach.location.LocationSampleSource
import cn.elrozo.coach.location.LocationSampleUsage
import cn.elrozo.coach.location.LocationSelectionSnapshot
import cn.elrozo.coach.location.LocationSelectionState
import cn.elrozo.coach.location.LocationSelectionStatus
import cn.elrozo.coach.location.LocationSourcePolicy
import cn.elrozo.coach.ui.main.Km3CollectionUiState
import cn.elrozo.coach.ui.main.Km3CollectionViewModel
import cn.elrozo.coach.ui.main.Km3CollectionViewModelFactory
import java.io.File
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** KM3 v3 local collection through Km3CollectionViewModel on the file store MainActivity builds. */
@RunWith(RobolectricTestRunner::class)
class Km3CollectionTest {
    private val context: android.content.Context = ApplicationProvider.getApplicationContext()
    /**
     * Same directory name the KM3 test in MainActivityTest hands to its store, so both tests read
     * and write the same layout.
     */
    private val directory = File(context.filesDir, "road-k3-collections-v2")
    /**
     * Declared before vm because launch reads owner while vm is being initialized.
     */
    private var owner = ViewModelStore()
    private var vm = launch()

    @After
    fun clear() = owner.clear()

    /** Built as MainActivity builds it; a new owner stands for a restart of the app. */
    private fun launch(): Km3CollectionViewModel =
        ViewModelProvider(owner, Km3CollectionViewModelFactory(Km3CollectionStore(directory)))[Km3CollectionViewModel::class.java]

    private fun restart() {
        // The old owner is cleared first so its view model saves before a new one reads the
        // directory.
        owner.clear()
        owner = ViewModelStore()
        vm = launch()
        // Summaries are only reliable once loading is false, and the tests read them straight
        // after a restart.
        awaitUntil { !state().loading }
    }

    /**
     * Reads the latest value only, without subscribing.
     */
    private fun state(): Km3CollectionUiState = vm.state.value

    /**
     * Runs [action], then blocks until [reached] holds for the current state, so the next step
     * sees its result.
     */
    private fun after(action: () -> Unit, reached: (Km3CollectionUiState) -> Boolean) {
        action()
        awaitUntil { reached(state()) }
    }

    /** One RTK fix per second, about 11 m apart heading north; [index] counts from 1. */
    private fun fix(index: Long, segment: Long = 0L) = LocationSelectionSnapshot(
        policy = LocationSourcePolicy.RTK_STRICT,
        status = LocationSelectionStatus(LocationSelectionState.AVAILABLE, reason = ""),
        currentSample = AcceptedLocationSample(
            LocationSampleSource.RTK, LocationSampleQuality.RTK_FIX, LocationSampleUsage.TRACK_AND_PROJECT,
            latitude = 30.0 + index * 0.0001, longitude = 120.0, altitudeMeters = null, accuracyMeters = 0.02,
            speedMetersPerSecond = 11.0, bearingDegrees = 0.0, visibleSatellites = 30, usedSatellites = 24,
            hdop = 0.6, correctionAgeSeconds = 1.0, timeMs = 1_700_000_000_000L + index * 1_000L,
            elapsedRealtimeNanos = index * 1_000_000_000L,
        ),
        trackSampleSequence = index,
        trackSegmentSequence = segment,
    )

    /** Creates a route and records [points] fixes; returns the collection id. */
    private fun recordRoute(points: Long): String {
        // The numeric arguments are passed through as given; the test only relies on the name and
        // on Km3SourceMode.RTK.
        after({ vm.create("东门线路", 7L, Km3SourceMode.RTK, 2, 3.5, 1) }) { it.createdCollectionId != null }
        val id = state().createdCollectionId!!
        vm.consumeCreatedCollection()
        after({ vm.open(id) }) { it.root?.collectionId == id }
        after({ vm.start() }) { it.active?.phase == Km3CollectionPhase.RUNNING }
        (1L..points).forEach { vm.onSelection(fix(it)) }
        awaitUntil { state().active?.trackPoints?.size == points.toInt() }
        return id
    }

    /** Ends the route, takes every segment as route use and confirms the composition. */
    private fun endAndCompose() {
        // Route uses can only be populated after the route has ended, and composition is confirmed
        // after they exist.
        after({ vm.endRoute() }) { it.active?.phase == Km3CollectionPhase.ENDED_EDITABLE }
        after({ vm.populateRouteUses() }) { it.root?.annotations?.routeUses?.isNotEmpty() == true }
        after({ vm.confirmComposition() }) { it.root?.annotations?.compositionConfirmed == true }
    }

    /**
     * Lower-case hex of the UTF-8 bytes, in the same format as snapshotSha256 for the comparison.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun routeIsRecordedFrozenExportedReopenedAndDeleted() {
        // Fix n lies at elapsed n s, so the five fixes span 1 s to 5 s.
        val id = recordRoute(5)
        // The press comes 300 ms (the reaction delay) after fix 3, so the marker binds to it.
        after({ vm.markFieldPoint(fix(3), 3_300_000_000L, 1_700_000_003_300L) }) { it.active?.markers?.size == 1 }
        // The reference carries the sample sequence of fix 3, not a list position.
        assertEquals(Km3TrackRef(id, 3), state().active!!.markers.single().trackRef)
        endAndCompose()
        // Markers can still be added while the route is ended and editable, here bound to the last
        // fix.
        after({ vm.addEditorMarker(id, Km3TrackRef(id, 5)) }) { it.active?.markers?.size == 2 }
        after({ vm.finalizeSnapshot() }) { it.root?.phase == Km3CollectionPhase.FINALIZED }
        val descriptor = state().root!!.snapshotDescriptors.single()
        // A first freeze yields snapshot version 1.
        assertEquals(1, descriptor.snapshotVersion)

        after({ vm.prepareExport() }) { it.exportRequest != null }
        val json = state().exportRequest!!.json
        // Canonicalizing the export changes nothing, so the export is already in canonical form.
        assertEquals(json, Km3JsonCanonicalizer.canonicalize(json))
        // The exported body hashes to the digest recorded at freeze time, so export hands out the
        // frozen body unchanged.
        assertEquals(descriptor.snapshotSha256, sha256(json))
        assertTrue(json.contains("\"raw_collections\"") && json.contains("\"route_end_ref\""))
        // Verifying the exact exported text is what moves the collection to READY_TO_SUBMIT.
        after({ vm.verifyExportedJson(json) }) { it.root?.phase == Km3CollectionPhase.READY_TO_SUBMIT }
        assertEquals(1, state().root!!.latestReadyVersion)

        restart()
        val summary = state().summaries.single()
        assertEquals(id, summary.localKey)
        assertEquals(Km3CollectionPhase.READY_TO_SUBMIT, summary.phase)
        assertEquals(5, summary.trackPointCount)
        // Four gaps of 0.0001° latitude are about 11.12 m each, so 4 × 11.12 ≈ 44.5 m; the
        // tolerance is 0.5.
        assertEquals(44.5, summary.distanceMeters, 0.5)
        after({ vm.open(id) }) { it.root?.collectionId == id }
        assertEquals(2, state().root!!.markers.size)
        assertTrue(state().freezeIssues.isEmpty())

        after({ vm.deleteCollection(id) }) { it.summaries.isEmpty() && it.root == null }
        // Only files are counted, so empty directories may remain.
        assertTrue(directory.walk().none { it.isFile })
    }

    @Test
    fun freezingAnIncompleteRouteSaysWhy() {
        // Fixes lie at 1 s to 3 s, so the press at 13.3 s elapsed has no neighbour.
        recordRoute(3)
        // A press 10 s after the last fix finds no point within 2 s and stays unbound.
        after({ vm.markFieldPoint(fix(3), 13_300_000_000L, 1_700_000_013_300L) }) { it.active?.markers?.size == 1 }
        after({ vm.endRoute() }) { it.active?.phase == Km3CollectionPhase.ENDED_EDITABLE }
        // Composition is never confirmed here, so the freeze is refused and its reasons are
        // reported.
        after({ vm.finalizeSnapshot() }) { it.freezeIssues.isNotEmpty() }
        val issues = state().freezeIssues
        // Issues are addressed by path: the first group, its first marker, then its track_ref.
        assertTrue(issues.toString(), "group[0].markers[0].track_ref: 仍有未绑定通用点位" in issues)
        // A refused freeze leaves the phase and the snapshot list as they were.
        assertEquals(Km3CollectionPhase.ENDED_EDITABLE, state().root!!.phase)
        assertTrue(state().root!!.snapshotDescriptors.isEmpty())
    }

    @Test
    fun aRunningSessionComesBackPausedAndResumesOnANewSegment() {
        val id = recordRoute(3)
        // Fixes wait for the 1 s flush; leaving the screen saves them at once.
        restart()
        after({ vm.open(id) }) { it.active?.collectionId == id }
        // A session left RUNNING reopens as PAUSED, so recording needs an explicit start.
        assertEquals(Km3CollectionPhase.PAUSED, state().active!!.phase)
        assertEquals(3, state().active!!.trackPoints.size)
        after({ vm.start() }) { it.active?.phase == Km3CollectionPhase.RUNNING }
        // The same fix is fed twice; the count of 4 shows that the duplicate sequence is dropped.
        vm.onSelection(fix(4))
        vm.onSelection(fix(4))
        awaitUntil { state().active?.trackPoints?.size == 4 }
        // Fix 4 carries segment 0, yet it lands on segment 1, so the view model assigns the
        // segment when recording resumes.
        assertEquals(listOf(0, 0, 0, 1), state().active!!.trackPoints.map { it.segment })
    }

    @Test
    fun anExportThatDiffersFromTheFrozenBodyIsRefusedAndATamperedSnapshotIsReported() {
        val id = recordRoute(3)
        endAndCompose()
        after({ vm.finalizeSnapshot() }) { it.root?.phase == Km3CollectionPhase.FINALIZED }
        after({ vm.prepareExport() }) { it.exportRequest != null }
        val json = state().exportRequest!!.json
        // Changing one name makes the body differ from the frozen one, so verification fails.
        after({ vm.verifyExportedJson(json.replace("东门线路", "西门线路")) }) { it.root?.lastExportError != null }
        // The refusal leaves the collection FINALIZED and records the reason on the root.
        assertEquals(Km3CollectionPhase.FINALIZED, state().root!!.phase)
        assertEquals("导出的 JSON 与冻结规范化正文不一致", state().root!!.lastExportError)

        // The snapshot file is found by the descriptor's file name anywhere under the directory.
        val snapshot = directory.walk().single { it.name == state().root!!.snapshotDescriptors.single().fileName }
        // Overwriting the frozen file on disk makes its content disagree with the stored digest.
        snapshot.writeText(json.replace("东门线路", "西门线路"))
        restart()
        after({ vm.open(id) }) { it.root?.collectionId == id }
        // takeIf yields null unless the message mentions the failed check, so the assertion fails
        // without it.
        assertNotNull(state().message.takeIf { "SHA-256 校验失败" in it })
        // Export re-checks the digest and refuses with the same reason.
        after({ vm.prepareExport() }) { it.root?.lastExportError?.contains("SHA-256") == true }
    }
}
