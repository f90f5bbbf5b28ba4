/*
 * Robolectric tests that drive MainViewModel against a TestBackend and check its exposed
 * MainUiState after each call. Each test calls one or more load or save methods on the view model.
 * The step helper then waits until the latest state meets a condition before the test asserts on
 * it. The backend records every request, so tests can also check that a call sent nothing. The
 * view model is built through MainViewModelFactory by the mainViewModel extension. A bare
 * MainViewModel() shows how loads report a missing repository.
 */
package cn.elrozo.coach

import cn.elrozo.coach.data.access.AccessRepository
import cn.elrozo.coach.data.article.ArticleRepository
import cn.elrozo.coach.data.book.BookRepository
import cn.elrozo.coach.data.cash.CashRepository
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.field.FieldManagerRepository
import cn.elrozo.coach.data.field.FieldRepository
import cn.elrozo.coach.data.field.RoadAddressSelection
import cn.elrozo.coach.data.home.HomeRepository
import cn.elrozo.coach.data.income.IncomeRepository
import cn.elrozo.coach.data.integral.IntegralRepository
import cn.elrozo.coach.data.interaction.InteractionRepository
import cn.elrozo.coach.data.invite.ImageFetcher
import cn.elrozo.coach.data.invite.InviteRepository
import cn.elrozo.coach.data.message.MessageRepository
import cn.elrozo.coach.data.notice.NoticeRepository
import cn.elrozo.coach.data.poster.PosterAccessException
import cn.elrozo.coach.data.poster.PosterRepository
import cn.elrozo.coach.data.recruit.RecruitRepository
import cn.elrozo.coach.data.road.JudgeRule
import cn.elrozo.coach.data.road.RoadConfigRepository
import cn.elrozo.coach.data.session.AuthSession
import cn.elrozo.coach.data.setup.SetupRepository
import cn.elrozo.coach.data.setup.StartVoiceItem
import cn.elrozo.coach.data.statistics.StatisticsRepository
import cn.elrozo.coach.data.student.StudentLoginRepository
import cn.elrozo.coach.data.student.StudentRepository
import cn.elrozo.coach.data.teach.TeachRepository
import cn.elrozo.coach.data.user.SchoolRepository
import cn.elrozo.coach.data.user.UserCenterRepository
import cn.elrozo.coach.data.version.VersionRepository
import cn.elrozo.coach.ui.main.MainUiState
import cn.elrozo.coach.ui.main.MainViewModel
import cn.elrozo.coach.ui.main.MainViewModelFactory
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The main view model built as MainActivity builds it, against the backend's replacement. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val backend = TestBackend()
    /**
     * Logging in while the class is built stores a session before any view model runs. loadIncome
     * and loadUserCenter also take this session directly.
     */
    private val session: AuthSession = runBlocking {
        backend.authRepository!!.passwordLogin("coach01", "drive123", "install-1").also { backend.sessionStore.save(it) }
    }

    @After
    fun stop() = backend.stop()

    /**
     * Each call builds a separate view model with its own state. coachAndStudentInvites relies on
     * this to get a view model that has not fetched an invite yet.
     */
    private fun viewModel(): MainViewModel = backend.mainViewModel()

    /**
     * Property initialisers run in declaration order, so backend and session already exist when
     * this view model is built.
     */
    private val vm = viewModel()
    /**
     * Reads the state flow's current value on every access, so each assertion sees the newest
     * state rather than a copy.
     */
    private val state: MainUiState get() = vm.uiState.value

    /** Runs [action], then idles until [done] holds. */
    private fun step(action: MainViewModel.() -> Unit, done: (MainUiState) -> Boolean) {
        // The action only starts the work. The condition below decides when the resulting state is
        // ready to assert on.
        vm.action()
        awaitUntil { done(state) }
    }

    @Test
    fun articlesJokesHomeNoticesMessagesAndTeach() {
        // Waiting on articleLoading as well as the detail ensures the related "more" items are
        // also in place before they are checked.
        step({ loadArticle("11") }) { it.articleDetail != null && !it.articleLoading }
        assertEquals("科目三灯光操作要点", state.articleDetail!!.title)
        assertEquals(listOf("12", "13"), state.articleMoreItems.map { it.id })
        // articleDetail is already set by the previous load, so the wait matches on id "21". A
        // plain non-null check would pass at once.
        step({ loadV1Article("21") }) { it.articleDetail?.id == "21" && !it.articleLoading }
        step({ loadJokes() }) { it.jokes.size == 2 }
        step({ loadHome() }) { it.homeSnapshot != null }
        // The home snapshot has two categories, holding 3 and 1 articles in that order.
        assertEquals(listOf(3, 1), state.homeSnapshot!!.categories.map { it.articles.size })
        step({ loadHomeNoticePopup() }) { it.homeNoticePopup != null }
        assertEquals("2", state.homeNoticePopup!!.id)
        step({ loadNoticeList() }) { it.noticeListSnapshot != null && !it.noticeLoading }
        assertEquals(2, state.noticeListSnapshot!!.total)
        // Waiting for noticeLoading to clear makes the check hold for this load, not one still
        // running.
        step({ loadNoticeDetail("1") }) { it.noticeDetail != null && !it.noticeLoading }
        assertEquals("系统升级通知", state.noticeDetail!!.title)
        // An unknown notice id ends with a message in noticeMessage rather than a detail. The wait
        // is on that message being non-blank.
        step({ loadNoticeDetail("9") }) { !it.noticeLoading && it.noticeMessage.isNotBlank() }
        assertEquals("通知不存在", state.noticeMessage)
        step({ loadMessages() }) { it.messageSnapshot != null }
        // Only the first message is unread, so the order of items is part of what is checked.
        assertEquals(listOf(true, false), state.messageSnapshot!!.items.map { it.unread })
        step({ loadTeach() }) { it.teachSnapshot != null }
        assertEquals(1, state.teachSnapshot!!.k3BannerCount)
    }

    @Test
    fun coachAndStudentInvites() {
        // The wait is for the QR image, not just the invite text, because the QR arrives after the
        // invite itself.
        step({ loadInvite(false) }) { it.coachInviteQr != null }
        assertTrue(state.coachInvite!!.smsText.endsWith("reg?inviter=1"))
        // Within a minute of a fetch the same view model fetches no invite again.
        val requests = backend.server.requests.size
        vm.loadInvite(true)
        assertEquals(requests, backend.server.requests.size)
        // The student QR image is fetched from the URL the invite names.
        val other = viewModel()
        other.loadInvite(true)
        // The image fetch runs through the factory's ImageFetcher, so the wait is on the backend's
        // request log rather than on view-model state.
        awaitUntil { backend.server.requests.contains("GET /v2/user/c2s-image") }
        assertTrue(other.uiState.value.studentInvite!!.qrCodeUrl.contains("c2s-image?uid=1"))

    }

    @Test
    fun bookingApproveAndBindStudent() {
        step({ loadBooking("20261215") }) { it.bookingSnapshot != null }
        assertEquals("1", state.bookingCoachId)
        // bookingsAt(9) selects the bookings in slot 9. Exactly one is there before the status
        // update.
        assertEquals(listOf("待确认"), state.bookingSnapshot!!.bookingsAt(9).map { it.statusText })
        // Updating booking b1 to status 1 is seen through the first booking in slot 9.
        step({ updateBookingStatus("b1", 1) }) { it.bookingSnapshot!!.bookingsAt(9).first().status == 1 }
        assertEquals("约课状态已更新", state.bookingMessage)
        // A three-digit number yields the invalid-phone message. The full number then binds, and
        // binding it again yields the already-bound message, so duplicates are reported rather
        // than added.
        step({ bindBookingStudent("139") }) { it.bookingMessage == "请输入正确的手机号码" }
        step({ bindBookingStudent("13911112222") }) { it.bookingMessage == "添加成功" }
        step({ bindBookingStudent("13911112222") }) { it.bookingMessage == "该学员已绑定" }
    }

    @Test
    fun cashOutAndIncome() {
        step({ loadCashOut() }) { it.cashOutSnapshot != null }
        assertEquals("350.00", state.cashOutSnapshot!!.balance)
        // The requested 500 exceeds the balance of 350.00 shown above, so it is refused with the
        // over-balance message.
        step({ submitCashOut("500", "王教练") }) { it.cashMessage == "提现金额超出可提现余额" }
        step({ submitCashOut("50", "王教练") }) { it.cashMessage == "提现申请已提交" }
        // After the accepted withdrawal of 50, reloading shows 350.00 - 50 = 300.00.
        step({ loadCashOut() }) { it.cashOutSnapshot!!.balance == "300.00" }
        step({ loadCashOutHistory() }) { it.cashHistorySnapshot != null }
        // History items are flattened across sections in order, so the new 50.00 comes before the
        // earlier 100.00.
        assertEquals(listOf("50.00", "100.00"), state.cashHistorySnapshot!!.sections.flatMap { s -> s.items.map { it.amount } })
        step({ loadIncome(session) }) { it.incomeSnapshot != null }
        // The first page holds 10 of the 12 orders. The next call adds the remaining 2 and sets
        // incomeFinished.
        assertEquals(10, state.incomeSnapshot!!.orders.size)
        assertFalse(state.incomeFinished)
        step({ loadMoreIncome() }) { it.incomeFinished }
        assertEquals(12, state.incomeSnapshot!!.orders.size)
        // Paging stops once every order is loaded.
        val requests = backend.server.requests.size
        // Once incomeFinished is set, a further loadMoreIncome sends no request, so the count
        // stays equal.
        vm.loadMoreIncome()
        assertEquals(requests, backend.server.requests.size)
    }

    @Test
    fun integralRankingAndRecords() {
        step({ loadIntegral() }) { it.integralSnapshot != null }
        assertEquals("160", state.integralSnapshot!!.total)
        // The ranking lists points from highest to lowest. The coach's own 160 is second, which
        // matches myRank "2" below.
        assertEquals(listOf("900", "160", "40"), state.integralSnapshot!!.ranking.items.map { it.points })
        assertFalse(state.integralRecordsFinished)
        // One more records call takes the list from its first page to all 12 records and marks it
        // finished.
        step({ loadIntegralRecords(false) }) { it.integralRecordsFinished }
        assertEquals(12, state.integralSnapshot!!.records.items.size)
        step({ loadIntegralRanking() }) { !it.integralLoading }
        assertEquals("2", state.integralSnapshot!!.ranking.myRank)
    }

    @Test
    fun studentsSignupsRecruitAndVisitors() {
        // Passing true loads the first page of 10. Passing false then appends the last 2, giving
        // 12 in all, and sets studentListFinished.
        step({ loadStudentList(true) }) { it.studentListItems.size == 10 }
        assertFalse(state.studentListFinished)
        step({ loadStudentList(false) }) { it.studentListFinished }
        assertEquals(12, state.studentListItems.size)
        // Both signups fit in the first page, so a single load already finishes the list.
        step({ loadSignupList(true) }) { it.signupListFinished }
        assertEquals(listOf("刘一", "刘二"), state.signupListItems.map { it.studentName })
        step({ loadStudentDetail("101") }) { it.studentLoginStats != null }
        assertEquals(2, state.studentLoginStats!!.records.size)
        // An empty id and an unknown id each end in their own message in studentDetailMessage.
        step({ loadStudentDetail("") }) { it.studentDetailMessage == "缺少学员编号" }
        step({ loadStudentDetail("999") }) { it.studentDetailMessage == "学员不存在" }
        step({ loadRecruit(22.94, 113.38) }) { it.recruitSnapshot != null }
        // The recruit items come back in the order r3, r1, r2 for these coordinates, and the whole
        // list fits in one load.
        assertEquals(listOf("r3", "r1", "r2"), state.recruitSnapshot!!.items.map { it.id })
        assertTrue(state.recruitFinished)
        step({ loadRecruitPhone("r1") }) { it.recruitPhone == "13700000001" }
        // For r3 the phone lookup gives a message instead of a number, so recruitPhone is not what
        // is checked here.
        step({ loadRecruitPhone("r3") }) { it.recruitPhoneMessage == "该线索未留手机号" }
        step({ loadVisitorStatistics(true) }) { it.visitorStatisticsSnapshot != null }
        assertEquals(1, state.visitorStatisticsSnapshot!!.todayVisits)
        // The visitor records are listed in the order C, B, A.
        assertEquals(listOf("访客C", "访客B", "访客A"), state.visitorStatisticsSnapshot!!.records.map { it.nickname })
        assertTrue(state.visitorStatisticsFinished)
    }

    @Test
    fun fieldSetupJudgeRulesRandomLightsAndManager() {
        step({ loadStartVoices("602") }) { it.startVoices.size == 1 }
        // The added voice has no id of its own. The delete step later uses whatever id the saved
        // list gives its last entry.
        val added = StartVoiceItem("", "2", "请注意观察路况", "20")
        // The whole list, old entries plus the new one, is saved together. Waiting for
        // setupLoading to clear makes the size check follow the reload.
        step({ saveStartVoices("602", state.startVoices + added) }) { it.startVoices.size == 2 && !it.setupLoading }
        step({ deleteStartVoice("602", state.startVoices.last().id) }) { it.startVoices.size == 1 && !it.setupLoading }
        step({ loadLightingSetup("602") }) { it.lightingSetup != null }
        // The lighting answers map keys to labels. Key "1" is the label that the saved light's
        // answer refers to below.
        assertEquals("近光灯", state.lightingSetup!!.answers.first { it.key == "1" }.value)
        val light = state.lightingSetup!!.lights.first()
        // Only a copy of the first light, with its answer set to ["1"], is sent. The check reads
        // that light back after the save.
        step({ saveLightingSetup("602", listOf(light.copy(answer = listOf("1")))) }) { it.lightingSetup!!.lights.first().answer == listOf("1") && !it.setupLoading }
        // The setup starts with two lights, so deleting one leaves exactly one.
        step({ deleteLightingItem("602", light.id) }) { it.lightingSetup!!.lights.size == 1 && !it.setupLoading }
        step({ loadJudgeSetup("602") }) { it.judgeItems.size == 2 }
        // Saving one new rule brings the rules to two. Deleting the first rule then leaves only
        // the new 变更车道 rule.
        step({ saveJudgeRule("602", JudgeRule("", "2", "变更车道", "1", "3", "未打转向灯")) }) { it.judgeRules.size == 2 && !it.setupLoading }
        step({ deleteJudgeRule("602", state.judgeRules.first().id) }) { it.judgeRules.map { r -> r.itemName } == listOf("变更车道") && !it.setupLoading }
        val guangzhou = AddressItem("4401", "广州", "广州")
        // The region is given as province, city and field 602. The random-light list for that
        // region contains only id "2".
        step({ initRandomLightRegion(RoadAddressSelection(AddressItem("44", "广东", "粤"), guangzhou, AddressItem("602", "", ""))) }) { it.randomLights.isNotEmpty() }
        assertEquals(setOf("2"), state.randomLights.map { it.id }.toSet())
        // Switching to another city replaces the field list with that city's fields, here only
        // "621".
        step({ selectRandomLightCity(AddressItem("4406", "佛山", "佛山")) }) { it.randomLightFields.map { f -> f.id } == listOf("621") }
        step({ loadFieldManager("601") }) { it.fieldManagerSnapshot != null }
        assertFalse(state.fieldManagerSnapshot!!.applied)
        step({ applyFieldManager("601") }) { it.fieldManagerSnapshot!!.applied && !it.fieldManagerLoading }
        // A second application for the same field is refused with the already-applied message.
        step({ applyFieldManager("601") }) { it.fieldManagerMessage == "已提交过申请" }
        step({ loadFieldManagerMine() }) { it.fieldManagerMine }
        step({ loadK3LessonShare("601") }) { it.k3PosterImage.isNotBlank() }
        // The argument 3 yields three road projects. The last one's start text is checked below.
        step({ loadRoadProjects(3) }) { it.roadProjects.size == 3 }
        assertEquals("请靠边停车", state.roadProjects.last().startText)
    }

    @Test
    fun userCenterProfileRegionsPostersVersionAndLogOff() {
        // Waiting on the lesson QR url marks the end of the user-center load.
        step({ loadUserCenter(session) }) { it.lessonQrUrl.isNotBlank() }
        step({ loadUserRegions() }) { it.userRegionSchools.isNotEmpty() }
        assertEquals(listOf("S1", "S2"), state.userRegionSchools.map { it.id })
        // This saves the first province, the first city and the second school (S2). The reload
        // below shows the result as the joined address name.
        step({ saveUserRegion(state.userRegionProvinces[0], state.userRegionCities[0], state.userRegionSchools[1]) }) { it.userProfileMessage == "修改成功！" }
        step({ loadUserCenter(session) }) { it.userProfile!!.addressName == "广东-广州-白云驾校" && !it.userCenterLoading }
        step({ saveUserProfileField("nickname", "王老师", "") }) { it.userProfileMessage.contains("已保存") }
        assertEquals("王老师", state.userProfile!!.nickname)
        // The wait is on the backend's stored code, because the next steps read the code from
        // there.
        step({ sendUserProfileSmsCode("13800009999") }) { backend.server.state.smsCodes["13800009999"] != null }
        // A code that does not match the stored one is refused with 验证码错误, and the phone stays
        // unchanged.
        step({ saveUserProfileField("phone", "13800009999", "000000x") }) { it.userProfileMessage == "验证码错误" }
        val code = backend.server.state.smsCodes.getValue("13800009999")
        step({ saveUserProfileField("phone", "13800009999", code) }) { it.userProfile!!.phone == "13800009999" }
        step({ loadUserHash() }) { it.userHash.isNotBlank() }
        step({ loadVersion() }) { it.versionSnapshot != null }
        assertEquals("1.7.0", state.availableApk!!.version)
        // With a null date the view model picks a selected date itself. Passing a date then
        // replaces the materials with those for that day.
        step({ loadPosterMaterials(null) }) { it.posterMaterialSelectedDate.isNotBlank() && !it.posterMaterialLoading }
        assertEquals(listOf("501"), state.posterMaterials.map { it.id })
        step({ loadPosterMaterials("2026-12-13") }) { it.posterMaterials.map { p -> p.id } == listOf("503") }
        // loadAuthorizedHomePoster suspends and returns or throws directly, so it is run with
        // runBlocking rather than through step. Poster 502 is refused with PosterAccessException.
        assertEquals("501", runBlocking { vm.loadAuthorizedHomePoster("501") }.poster.id)
        assertTrue(runCatching { runBlocking { vm.loadAuthorizedHomePoster("502") } }.exceptionOrNull() is PosterAccessException)
        step({ loadPosterCreate() }) { it.posterStudents.size == 12 }
        // Three bytes in the cache directory serve as the uploaded poster image.
        val file = File(backend.context.cacheDir, "poster.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        step({ createPoster(file, "优秀学员", "101") }) { it.posterCreatedId.isNotBlank() }
        step({ loadPosterInfo(state.posterCreatedId) }) { it.posterInfo != null }
        // The poster text joins the student name for id 101 with the given title.
        assertEquals("张三 · 优秀学员", state.posterInfo!!.instr)
        // Consuming the created poster resets posterCreatedId to empty, so the same creation is
        // not handled twice.
        step({ consumePosterCreated() }) { it.posterCreatedId.isEmpty() }
        step({ loadAccess() }) { it.accessSnapshot != null }
        var loggedOff = false
        // logOffUser reports completion through its callback, so the wait is on the flag that the
        // callback sets.
        step({ logOffUser { loggedOff = true } }) { loggedOff }
        // After log-off the backend no longer accepts the session, so checkLogin fails.
        assertTrue(runCatching { runBlocking { backend.authRepository!!.checkLogin() } }.isFailure)
    }

    @Test
    fun missingRepositoriesReportAndSkip() {
        // Built with no repositories, every load below ends with a message or no-op instead of a
        // request.
        val empty = MainViewModel()
        empty.loadArticle("11")
        empty.loadCashOut()
        empty.loadStudentList(true)
        empty.loadMoreIncome()
        // Only cashMessage is awaited. The other checks take the article and student-list messages
        // as already set by that point.
        awaitUntil { empty.uiState.value.cashMessage.isNotBlank() }
        with(empty.uiState.value) {
            assertEquals("缺少文章 API 配置", articleMessage)
            assertEquals("缺少 COACH_API_V1_BASE_URL 配置", studentListMessage)
            // Without an income repository, loadMoreIncome never leaves incomeLoading set.
            assertFalse(incomeLoading)
        }
    }
}

/** The main view model built through MainViewModelFactory as MainActivity builds it. */
internal fun TestBackend.mainViewModel(): MainViewModel {
    val client = apiClient
    // Fetches an image with the API client's HTTP client. It returns the body bytes only for a
    // successful status and null otherwise. use closes the response either way.
    val imageFetcher = ImageFetcher { url ->
        client.httpClient.newCall(Request.Builder().url(url).build()).execute().use { if (it.isSuccessful) it.body?.bytes() else null }
    }
    // Repositories whose API the client may lack are built through ?.let and passed as null when
    // that API is absent. The factory's create is called directly, with no ViewModelStore.
    return MainViewModelFactory(
        articleRepository = ArticleRepository(client.articleApi, client.articleV1Api),
        homeRepository = HomeRepository(client.homeApi),
        accessRepository = client.accessApi?.let { AccessRepository(accessApi = it, authConfigApi = client.authConfigApi) },
        bookRepository = client.bookApi?.let { BookRepository(it) },
        cashRepository = client.cashApi?.let { CashRepository(it, client.cashInfoApi) },
        fieldRepository = client.fieldApi?.let { FieldRepository(it, client.backupFieldApi) },
        fieldManagerRepository = FieldManagerRepository(api = client.fieldManagerApi),
        incomeRepository = client.incomeApi?.let { IncomeRepository(it) },
        integralRepository = IntegralRepository(client.integralApi),
        interactionRepository = client.interactionApi?.let { InteractionRepository(it) },
        inviteRepository = InviteRepository(client.inviteApi, File(context.filesDir, "invite-cache"), imageFetcher),
        messageRepository = MessageRepository(client.messageApi),
        noticeRepository = client.noticeApi?.let { NoticeRepository(it, client.legacyNoticeApi) },
        posterRepository = PosterRepository(client.posterApi),
        recruitRepository = RecruitRepository(client.recruitApi),
        roadConfigRepository = RoadConfigRepository(client.roadConfigApi),
        setupDataSource = SetupRepository(client.setupApi),
        statisticsDataSource = StatisticsRepository(client.statisticsApi),
        studentRepository = client.studentApi?.let { StudentRepository(it) },
        studentLoginRepository = StudentLoginRepository(client.studentLoginApi),
        schoolRepository = client.schoolApi?.let { SchoolRepository(it) },
        teachRepository = TeachRepository(client.teachApi),
        userCenterRepository = UserCenterRepository(client.userCenterApi, client.userCenterV1Api),
        versionRepository = VersionRepository(client.versionApi),
    ).create(MainViewModel::class.java)
}
