/*
 * Drives RoadPlanViewModel and RoadAddressViewModel against TestBackend under Robolectric. Results
 * are checked in three places: the view models' state flows, the JSON draft files that
 * RoadPlanDraftStore keeps under files/road-plans, and the server copy read back through
 * repository.detail. View models built within one test share the repository and store, so a second
 * view model can resume what the first wrote. Every view-model call is followed by awaitUntil on
 * the state it should lead to, since asserting straight after the call would race its work.
 */
package cn.elrozo.coach

import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.field.RoadAddressStore
import cn.elrozo.coach.data.road.RoadCollectionIntent
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.road.RoadFeatureType
import cn.elrozo.coach.data.road.RoadPlanDraftStore
import cn.elrozo.coach.data.road.RoadPlanEditRequest
import cn.elrozo.coach.data.road.RoadPlanRepository
import cn.elrozo.coach.data.road.toFeatureTemplate
import cn.elrozo.coach.location.AcceptedLocationSample
import cn.elrozo.coach.location.LocationSampleQuality
import cn.elrozo.coach.location.LocationSampleSource
import cn.elrozo.coach.location.LocationSampleUsage
import cn.elrozo.coach.location.LocationSelectionSnapshot
import cn.elrozo.coach.location.LocationSelectionState
import cn.elrozo.coach.location.LocationSelectionStatus
import cn.elrozo.coach.location.LocationSourcePolicy
import cn.elrozo.coach.ui.main.RoadAddressViewModel
import cn.elrozo.coach.ui.main.RoadPlanViewModel
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Road plans and the exam-field picker, through the view models as MainActivity builds them,
 * against the backend's replacement. Location samples are fed as RoadHardwareController hands them
 * to the collection sink.
 */
@RunWith(RobolectricTestRunner::class)
class RoadPlanTest {
    private val backend = TestBackend()
    private val repository = RoadPlanRepository(api = backend.apiClient.roadPlanApi)
    private val draftDir = File(backend.context.filesDir, "road-plans")
    private val store = RoadPlanDraftStore(draftDir)

    /**
     * Runs once per test, because JUnit builds a new instance for every test method. passwordLogin
     * is a suspend call, hence runBlocking, and it must finish before any view model or repository
     * call.
     */
    init {
        runBlocking { backend.authRepository!!.passwordLogin("coach01", "drive123", null) }
    }

    @After
    fun stop() = backend.stop()

    /**
     * Each call makes a new view model over the same repository and store. A second one in a test
     * stands for the app after a restart and sees only what the first left in the draft files.
     */
    private fun roadPlanViewModel() = RoadPlanViewModel(repository, store)

    /**
     * A synthetic phone-GPS selection for step i. Longitude moves 0.0001° east per step and both
     * clocks advance 1 s, so fix(3) has timeMs 1_700_000_003_000 and elapsedRealtimeNanos
     * 3_000_000_000. Its trackSampleSequence is i, and every fix is in segment 1.
     */
    private fun fix(i: Int) = LocationSelectionSnapshot(
        policy = LocationSourcePolicy.PHONE_GPS_ONLY,
        status = LocationSelectionStatus(LocationSelectionState.AVAILABLE, reason = "手机定位可用"),
        currentSample = AcceptedLocationSample(
            LocationSampleSource.GPS, LocationSampleQuality.GPS, LocationSampleUsage.TRACK_AND_PROJECT,
            23.18, 113.27 + i * 0.0001, null, 3.0, 8.0, 90.0, null, 9, null, null,
            timeMs = 1_700_000_000_000 + i * 1_000L, elapsedRealtimeNanos = i * 1_000_000_000L,
        ),
        trackSampleSequence = i.toLong(),
        trackSegmentSequence = 1,
    )

    /** Creates a plan and drives six fixes with a project marked from fix 3 to fix 4. */
    private fun createAndCollect(vm: RoadPlanViewModel): Long {
        // The spaces around the name are dropped in the saved draft, as the resume test asserts.
        // The 3 matches loadProjectList(3) below, and 601 is the field id, the slot the edit test
        // later sets to 611.
        vm.create(" 白云二号线 ", 3, 601, "考场大门")
        awaitUntil { vm.uiState.value.createdDraftId != null }
        val id = vm.uiState.value.createdDraftId!!
        vm.consumeCreatedDraft(id)
        // start takes the first fix and onSelection the next five, so the draft must reach six
        // points before the project is marked.
        vm.start(fix(0))
        (1..5).forEach { vm.onSelection(fix(it)) }
        awaitUntil { vm.uiState.value.draft?.pointCount == 6 }
        val template = runBlocking { RoadConfigRepository(backend.apiClient.roadConfigApi).loadProjectList(3) }
            .first { it.name == "直线行驶" }.toFeatureTemplate()
        // Pressed 300 ms (the reaction delay) after fix 3 and fix 4.
        vm.markProjectStart(template, 3_300_000_000, System.currentTimeMillis(), fix(5))
        vm.markProjectEnd(4_300_000_000, System.currentTimeMillis(), fix(5))
        // Worked trace: the start press at 3_300_000_000 ns less the 300 ms delay is
        // 3_000_000_000, fix 3's elapsed time, and the end press lands on fix 4. So the feature
        // awaited here has exactly those two points.
        awaitUntil { vm.uiState.value.draft?.features?.any { it.type == RoadFeatureType.EXAM_PROJECT && it.points.size == 2 } == true }
        return id
    }

    private fun serverPlan(id: Long) = runBlocking { repository.detail(id) }

    @Test
    fun collectedPlanIsSavedLocallyResumedAndCompletedOnline() {
        val first = roadPlanViewModel()
        val id = createAndCollect(first)
        first.pause(fix(5))
        // This reads the draft file, not uiState, so the pause has reached disk before the second
        // view model loads it. The stored count is 8, not the six fixes fed.
        awaitUntil { store.load(id)?.let { it.intent == RoadCollectionIntent.PAUSED && it.pointCount == 8 } == true }

        // A new view model, as after the app restarts, resumes the draft from its file.
        val vm = roadPlanViewModel()
        vm.loadDetail(id, forCollection = true)
        awaitUntil { vm.uiState.value.draft?.id == id }
        assertEquals(RoadCollectionIntent.PAUSED, vm.uiState.value.draft!!.intent)
        assertEquals("白云二号线", vm.uiState.value.draft!!.name)
        // The project's two points keep the timeMs of fixes 3 and 4 (1_700_000_003_000 and
        // 1_700_000_004_000) after the round trip through the file.
        assertEquals(listOf(3, 4).map { 1_700_000_000_000 + it * 1_000L }, vm.uiState.value.draft!!.features.single { it.type == RoadFeatureType.EXAM_PROJECT }.points.map { it.timeMs })

        // After complete, the server plan must be completed at version 2 with features equal to
        // the local ones, and the local draft file must be gone.
        vm.complete()
        awaitUntil { vm.uiState.value.list.any { it.id == id && it.status == "completed" } }
        assertEquals(RoadCollectionIntent.COMPLETED, vm.uiState.value.draft!!.intent)
        val server = serverPlan(id)
        assertEquals("completed", server.status)
        assertEquals(2, server.version)
        assertEquals(vm.uiState.value.draft!!.features, server.features)
        assertNull(store.load(id))
    }

    @Test
    fun listEditAndDeleteWithTheServerVersion() {
        val vm = roadPlanViewModel()
        // With the filter 3 and completedOnly, only plan 41 comes back; the unfiltered list at the
        // end shows that 42 exists too.
        vm.loadList(3, completedOnly = true)
        awaitUntil { vm.uiState.value.list.isNotEmpty() }
        assertEquals(listOf(41L), vm.uiState.value.list.map { it.id })

        vm.loadDetail(41)
        awaitUntil { vm.uiState.value.detail?.id == 41L }
        // The name is trimmed as on create, and the server moves to version 4, one past the 3 that
        // the first delete below still names.
        vm.edit(vm.uiState.value.detail!!, " 白云一号线（新） ", 611, "南门")
        awaitUntil { vm.uiState.value.detail?.version == 4 }
        assertEquals("白云一号线（新）", vm.uiState.value.detail!!.name)
        assertEquals(611L, vm.uiState.value.detail!!.fieldId)

        // A delete with the version before the edit is refused; the plan stays.
        vm.delete(41, 3)
        // A refused delete shows up only as the message with saving cleared, not as an exception.
        awaitUntil { vm.uiState.value.message.isNotEmpty() && !vm.uiState.value.saving }
        assertEquals("线路版本已变化，请刷新后重试", vm.uiState.value.message)
        vm.delete(41, 4)
        awaitUntil { vm.uiState.value.message == "线路已删除" }
        vm.loadList(null, completedOnly = false)
        awaitUntil { !vm.uiState.value.loading && vm.uiState.value.list.map { it.id } == listOf(42L) }
    }

    @Test
    fun deletingAnotherPlanKeepsTheOpenCollection() {
        val vm = roadPlanViewModel()
        createAndCollect(vm)
        val points = vm.uiState.value.draft!!.pointCount
        // Each test has its own backend, so plan 41 is still at version 3 here, and this delete
        // succeeds while another plan is being collected.
        vm.delete(41, 3)
        awaitUntil { vm.uiState.value.message == "线路已删除" && !vm.uiState.value.saving }
        // The open draft still takes fixes.
        vm.onSelection(fix(6))
        awaitUntil { vm.uiState.value.draft!!.pointCount > points }
    }

    @Test
    fun completingAgainstAChangedServerPlanOffersTheConflictAndOverwrites() {
        val vm = roadPlanViewModel()
        val id = createAndCollect(vm)
        // Someone else renames the plan meanwhile, so the server holds version 2.
        runBlocking { repository.edit(RoadPlanEditRequest(id, 1, "别人改过", 601, "")) }

        vm.complete()
        // The conflict arrives as conflictServer, marks the draft CONFLICT and leaves
        // road-plan-<id>-conflict.json beside the draft file.
        awaitUntil { vm.uiState.value.conflictServer != null && !vm.uiState.value.saving }
        assertEquals(RoadCollectionIntent.CONFLICT, vm.uiState.value.draft!!.intent)
        assertEquals(2, vm.uiState.value.conflictServer!!.version)
        assertTrue(File(draftDir, "road-plan-$id-conflict.json").isFile)

        vm.overwriteServerConflict()
        awaitUntil { vm.uiState.value.draft?.intent == RoadCollectionIntent.COMPLETED }
        val server = serverPlan(id)
        assertEquals("completed", server.status)
        assertEquals("白云二号线", server.name)
    }

    @Test
    fun serverFeatureWithoutPointsOpensWithNone() {
        // The server keeps plan 42's main track with no points key.
        val body = """{"id":42,"version":2,"name":"白云环线","field_id":601,"features":[{"client_id":"main","sort":0,"type":"group","name":"主轨迹"}]}"""
        // Saved with a raw OkHttp request instead of RoadPlanRepository, so the stored feature has
        // no points key. close releases the unread response.
        OkHttpClient().newCall(
            Request.Builder()
                .url("${backend.server.baseUrl}/v2/road-plan/save?access-token=${backend.sessionStore.blockingAccessToken()}")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build(),
        ).execute().close()
        val vm = roadPlanViewModel()
        vm.loadDetail(42, forCollection = true)
        awaitUntil { vm.uiState.value.draft?.id == 42L }
        // Opening still succeeds and counts zero points rather than failing on the missing key.
        assertEquals(0, vm.uiState.value.draft!!.pointCount)
    }

    @Test
    fun corruptDraftFileIsReportedAndNotOpened() {
        draftDir.mkdirs()
        // JSON cut off mid-object, named in the pattern the store uses for draft 987.
        File(draftDir, "road-plan-987.json").writeText("{\"id\": 987, \"name\": ")
        val vm = roadPlanViewModel()
        vm.loadList(null, completedOnly = false)
        // Listing also scans local drafts: the unreadable one appears by id in
        // corruptLocalDraftIds and is named in the message.
        awaitUntil { vm.uiState.value.corruptLocalDraftIds.isNotEmpty() }
        assertEquals(setOf(987L), vm.uiState.value.corruptLocalDraftIds)
        assertTrue(vm.uiState.value.message.contains("987"))

        // Opening it for collection is refused with a message and leaves draft null.
        vm.loadDetail(987, forCollection = true)
        awaitUntil { vm.uiState.value.message == "本地草稿 987 已损坏，请保留文件并人工处理" }
        assertNull(vm.uiState.value.draft)
    }

    @Test
    fun examFieldIsPickedByProvinceAndCityAndKeptForTheAccount() {
        val fields = FieldRepository(backend.apiClient.fieldApi!!, backend.apiClient.backupFieldApi)
        val vm = RoadAddressViewModel(fields, RoadAddressStore(backend.context), backend.sessionStore)
        awaitUntil { vm.state.value.initialized }
        vm.load(3)
        awaitUntil { vm.state.value.km3.provinces.isNotEmpty() && !vm.state.value.km3.loading }
        assertEquals(listOf("广东省", "北京市"), vm.state.value.km3.provinces.map { it.title })

        vm.selectProvince(3, vm.state.value.km3.provinces[0])
        // The pick starts over from no field, which tells it from a pick restored for the account.
        awaitUntil { vm.state.value.km3.let { it.selection.provinceId == "44" && it.selection.field == null && !it.loading } }
        assertEquals(listOf("白云考场", "天河科三考场"), vm.state.value.km3.fields.map { it.title })
        assertEquals("广州市", vm.state.value.km3.selection.cityName)
        vm.selectCity(3, vm.state.value.km3.cities.single { it.title == "深圳市" })
        awaitUntil { vm.state.value.km3.selection.cityId == "4403" && !vm.state.value.km3.loading }
        val field = vm.state.value.km3.fields.single { it.title == "南山考场" }
        // selectField suspends and returns true here; the chosen field id is 611.
        assertTrue(runBlocking { vm.selectField(3, field) })
        assertEquals("611", vm.state.value.km3.selection.fieldId)

        // Another view model for the same account restores the pick.
        val again = RoadAddressViewModel(fields, RoadAddressStore(backend.context), backend.sessionStore)
        awaitUntil { again.state.value.initialized }
        // The restored name is 南山, not the list title 南山考场.
        assertEquals("南山", again.state.value.km3.selection.fieldName)
    }
}
