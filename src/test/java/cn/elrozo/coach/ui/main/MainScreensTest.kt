/*
 * Drives the main app screens under Robolectric against a test backend. Each test instance logs
 * in, saves the session, builds a MainViewModel from that backend, and then either loads state
 * through a view-model method or renders a screen over the live state and taps through it. The
 * helpers show and load share that one view model, so state loaded before show is what the screen
 * first draws. awaitUntil combined with waitForIdle lets coroutines and recomposition settle
 * before assertions. The opened list records the ids that navigation callbacks receive, so a test
 * can check the order of navigation without the shell.
 */
package cn.elrozo.coach.ui.main

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.location.Location
import android.location.LocationManager
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import cn.elrozo.coach.TestBackend
import cn.elrozo.coach.awaitUntil
import cn.elrozo.coach.data.home.HomeMenuStore
import cn.elrozo.coach.data.poster.PosterRepository
import cn.elrozo.coach.data.session.AuthSession
import cn.elrozo.coach.mainViewModel
import cn.elrozo.coach.ui.boot.BootUiState
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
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
import org.robolectric.annotation.GraphicsMode

/**
 * The main screens opened on the state MainViewModel builds from the backend's replacement, with
 * their callbacks wired to the view model the way MainShell wires them.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreensTest {
    /**
     * Not annotated as a rule itself: it runs inside the RuleChain below, so the activity is
     * registered before this rule launches it.
     */
    val compose = createComposeRule()

    /** The compose rule starts a bare ComponentActivity, which the app's manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Registers ComponentActivity with the shadow package manager so the compose rule's
        // activity launch can resolve.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        // The wrapped statement is returned unchanged; the registration above is done when the
        // chain is applied, ahead of the compose rule's own setup.
        base
    }.around(compose)

    /**
     * JUnit builds a new instance for each test, so every test gets its own backend, server state
     * and stored session.
     */
    private val backend = TestBackend()
    /**
     * Field initialisers cannot suspend, hence runBlocking. The session is saved before
     * mainViewModel runs on the next field.
     */
    private val session: AuthSession = runBlocking {
        backend.authRepository!!.passwordLogin("coach01", "drive123", "install-1").also { backend.sessionStore.save(it) }
    }
    private val vm = backend.mainViewModel()
    /**
     * Read afresh on every access, so assertions see the latest emitted state rather than a
     * snapshot.
     */
    private val state: MainUiState get() = vm.uiState.value
    /**
     * Ids passed to navigation callbacks, in call order; tests compare this list with the expected
     * sequence.
     */
    private val opened = mutableListOf<Int>()

    /**
     * Stops the backend after every test, whether it passed or failed.
     */
    @After
    fun stop() = backend.stop()

    /** Shows [content] on the view model's live state, in a scrolling column unless the screen scrolls on its own. */
    private fun show(scrolls: Boolean = true, content: @Composable (MainUiState) -> Unit) = compose.setContent {
        // Collecting as state recomposes the content on every emission, so screens follow loads
        // started by the test as well as those started by their own callbacks.
        val live by vm.uiState.collectAsState()
        // Screens that scroll on their own are shown bare rather than inside a second vertical
        // scroll.
        if (scrolls) Column(Modifier.verticalScroll(rememberScrollState())) { content(live) } else content(live)
    }

    /** Runs [action] on the view model, then idles the looper and the screen until [done] holds. */
    private fun load(action: MainViewModel.() -> Unit = {}, done: (MainUiState) -> Boolean) {
        // The default action is empty, so load { ... } only waits on a condition that a tap or the
        // screen's own effect started.
        vm.action()
        // Each poll idles compose first, letting pending recomposition and main-looper work run
        // before the predicate reads state.
        awaitUntil { compose.waitForIdle(); done(state) }
    }

    @Test
    fun qrCodeDecodesBackToItsContent() {
        // Round trip: the bitmap from generateQrCodeBitmap is read back with ZXing and must decode
        // to exactly this string.
        val content = "https://h5.drivecoach.example/coach/invite?id=42"
        val bitmap = generateQrCodeBitmap(content)
        // ZXing reads packed ARGB ints. getPixels fills a row-major array whose stride equals the
        // width, the layout RGBLuminanceSource expects.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        // decode throws if no code is found, which fails the test as surely as a wrong text would.
        assertEquals(content, MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun noticeListOpensTheTappedNoticeInItsDetail() {
        // Loading first means the screen's first frame already has items to tap.
        load({ loadNoticeList() }) { it.noticeListSnapshot != null }
        // Flipping this state swaps the list for the detail within the same content, standing in
        // for navigation.
        var detail by mutableStateOf(false)
        // The item callback asks the view model for the tapped notice's detail and then flips to
        // the detail screen.
        show(false) { s -> if (!detail) NoticeListScreen(s, {}) { vm.loadNoticeDetail(it.id); detail = true } else NoticeDetailScreen(s, {}) }
        compose.onNodeWithText("积分规则调整").performClick()
        // No action is given: this waits for the detail fetch that the tap started.
        load { it.noticeDetail != null }
        compose.onNodeWithText("每日打卡积分上调。").assertExists()
    }

    @Test
    fun posterHomeOffersTheTemplatesOfTheQueriedType() {
        var chosen = ""
        // Rendered without the view model. The screen takes its type from the query string, so a
        // template of another type must be absent while one of this type is tappable.
        compose.setContent { PosterHomeScreen("type=diploma", {}) { chosen = it } }
        compose.onNodeWithTag("poster-template-award_01").assertDoesNotExist()
        compose.onNodeWithTag("poster-template-diploma_02").performClick()
        // The callback receives the bare template id, which matches the tag's suffix.
        assertEquals("diploma_02", chosen)
    }

    @Test
    fun posterCreateUploadsTheCertificateForTheChosenStudentAndOpensTheCreatedPoster() {
        // The student picker needs this list before any student can be chosen.
        load({ loadPosterCreate() }) { it.posterStudents.isNotEmpty() }
        // Set once the create callback hands back the new poster's id, switching to the info
        // screen.
        var info by mutableStateOf(false)
        // Route 54 scrolls on its own in the shell, which scrolls route 55.
        show(scrolls = false) { s ->
            if (!info) PosterCreateScreen(s, "template=award_02", {}, vm::createPoster) { id -> vm.consumePosterCreated(); vm.loadPosterInfo(id); info = true }
            else Column(Modifier.verticalScroll(rememberScrollState())) { PosterInfoScreen(s, {}) }
        }
        // This first tap comes before any student is chosen, so the screen must show its prompt to
        // pick one instead of creating.
        compose.onNodeWithText("生成海报").performScrollTo().performClick()
        compose.onNodeWithText("请选择学员").performScrollTo().assertExists()
        compose.onNodeWithText("李四  13900000102").performScrollTo().performClick()
        // More than one node can carry this placeholder, so the first match is used.
        compose.onAllNodesWithText("科目名称，如科目二")[0].performTextInput("科目二")
        // Second tap, now with a student and a subject filled in, goes to vm::createPoster.
        compose.onNodeWithText("生成海报").performScrollTo().performClick()
        load { it.posterInfo != null }
        // The first argument is the failure message, so a mismatch prints the actual text.
        assertTrue(state.posterInfo!!.instr, state.posterInfo!!.instr.startsWith("李四 · 恭喜李四学员获得奖状"))
        compose.onNodeWithText(state.posterInfo!!.instr).assertExists()
        // The uploaded picture is served back, so sharing it opens the share sheet.
        compose.onNodeWithText("分享海报").performScrollTo().performClick()
        val application = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
        // Robolectric records started activities instead of running them, so the share shows up as
        // the next started intent with ACTION_CHOOSER.
        awaitUntil { compose.waitForIdle(); application.peekNextStartedActivity()?.action == android.content.Intent.ACTION_CHOOSER }
    }

    @Test
    fun homeTabLoadsOnceOpensFeaturesAndOffersTheInviteForALockedPoster() {
        // No view-model method fills the daily feed yet; it is read from the same server.
        val feed = runBlocking { PosterRepository(backend.apiClient.posterApi).loadDailyFeed() }
        // Counts invite callbacks; one tap must produce exactly one call.
        var invited = 0
        show { s ->
            HomeTab(s.copy(homePosterFeed = feed), HomeFeatureCatalog.defaultHome, vm::loadHome, { opened += it.id }, {}, vm::loadAuthorizedHomePoster) { invited++ }
        }
        // HomeTab triggers the home load itself through vm::loadHome, so no action is passed.
        load { it.homeSnapshot != null }
        compose.onNodeWithText(state.homeSnapshot!!.jokeText).assertExists()
        compose.onNodeWithTag("home-feature-diploma").performClick()
        // Tapping a feature tile forwards only its id to the open callback.
        assertEquals(listOf(52), opened)
        compose.onNodeWithTag("home-poster-502").performScrollTo().performClick()
        // The refusal text appears only after the asynchronous call to loadAuthorizedHomePoster
        // returns, hence a wait rather than an immediate assertion.
        awaitUntil { compose.onAllNodesWithText("完成一笔有效订单后可使用该海报").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("邀请教练").performClick()
        assertEquals(1, invited)
    }

    @Test
    fun userCenterShowsTheCoachQrAndProfileSavesTheEditedNickname() {
        // A non-blank lesson QR url marks the end of the user-center load.
        load({ loadUserCenter(session) }) { it.lessonQrUrl.isNotBlank() }
        var profile by mutableStateOf(false)
        show { s ->
            if (!profile) UserCenterScreen(s.userProfile, s.lessonQrUrl, s.userCenterLoading, s.userCenterMessage) { route ->
                opened += route.id
                // Every route is recorded, but only id 20 switches to the profile editor.
                profile = route.id == 20
            } else UserProfileScreen(s, {}, vm::saveUserProfileField, vm::sendUserProfileSmsCode, vm::loadUserRegions, vm::loadUserRegionCities, vm::loadUserRegionSchools, vm::saveUserRegion)
        }
        compose.onNodeWithText("教练码").performClick()
        // The dialog adds its title and the code's image beside the menu row's text and icon.
        assertEquals(2, compose.onAllNodesWithText("教练码").fetchSemanticsNodes().size)
        assertEquals(2, compose.onAllNodesWithContentDescription("教练码").fetchSemanticsNodes().size)
        compose.onNodeWithText("积分").performClick()
        compose.onNodeWithText(state.userProfile!!.nickname).performClick()
        // The points row and the nickname row each reported their route, in tap order.
        assertEquals(listOf(74, 20), opened)
        compose.onNodeWithText("昵称").performClick()
        // Matching the editable field by its current value targets the input rather than the row
        // label.
        compose.onNode(hasSetTextAction() and hasText(state.userProfile!!.nickname)).performTextReplacement("王老师")
        compose.onNodeWithText("保存").performClick()
        // The wait ends once the state's profile carries the new name after saveUserProfileField.
        load { it.userProfile!!.nickname == "王老师" }
        // The row's merged semantics hold both the label and the value, so a single node matches
        // both texts.
        compose.onNode(hasText("昵称") and hasText("王老师")).assertExists()
    }

    @Test
    fun moreMenuPinsALongPressedFeatureFirstOnTheHome() {
        // Persistent home-menu store, read back at the end to check what was saved for this
        // session.
        val store = HomeMenuStore(backend.context)
        val stored = mutableStateOf(emptyList<String>())
        // Set by the leave callback; pinning must close the menu.
        var left = false
        show {
            MoreMenuScreen(HomeFeatureCatalog.defaultHome, false, { left = true }, { opened += it.id }) { feature ->
                saveHomeFeature(BootUiState(session = session), backend.context, HomeFeatureCatalog.defaultHome, store, stored, feature)
            }
        }
        // The pin option is reached through a long press on the tile.
        compose.onNodeWithTag("more-menu-road_plan").performTouchInput { longClick() }
        compose.onNodeWithText("放到首位").performClick()
        // Bounded wait of five seconds for the menu to be left.
        compose.waitUntil(5_000) { left }
        // The pinned feature comes first and the rest of the default home follows it, seven
        // entries in all.
        assertEquals(listOf("road_plan", "reward", "diploma", "signup", "integral", "student", "recruit_home"), store.load(session))
        compose.onNodeWithTag("more-menu-help").performScrollTo().performClick()
        assertEquals(listOf(79), opened)
    }

    @Test
    fun incomeAndIntegralShowTheServedFiguresAndOpenWithdrawAndRecords() {
        // Both loads start before a single wait, which ends only when both snapshots exist.
        load({ loadIncome(session); loadIntegral() }) { it.incomeSnapshot != null && it.integralSnapshot != null }
        var integral by mutableStateOf(false)
        show { s ->
            if (!integral) IncomeScreen(s, {}) { opened += 17 }
            else IntegralScreen(s, false, {}, { opened += 17 }, { opened += 74 }, { opened += 79 }, {})
        }
        compose.onNodeWithText("270.00").assertExists()
        compose.onAllNodesWithText("科二陪练")[0].assertExists()
        compose.onNodeWithText("提现").performClick()
        // Set from outside composition; the next finder call waits for the recomposition.
        integral = true
        compose.onNodeWithText("广州排名").assertExists()
        // The total's text comes from the server, so it is read from state rather than written
        // out.
        compose.onNodeWithText(state.integralSnapshot!!.total).performScrollTo().performClick()
        assertEquals(listOf(17, 74), opened)
    }

    @Test
    fun bookingLoadsTheShownDayAndBindsAStudent() {
        // BookingScreen starts its own load through vm::loadBooking, so the wait follows show
        // instead of preceding it.
        show(false) { s -> BookingScreen(s, {}, {}, vm::loadBooking, vm::bindBookingStudent, vm::updateBookingStatus) }
        // Both conditions are required: a snapshot can exist while a further load is still
        // running.
        load { it.bookingSnapshot != null && !it.bookingLoading }
        // The label contains a line break, so the finder needs the exact text including the
        // newline.
        compose.onNodeWithText("添加\n学员").performClick()
        // onNode requires exactly one match, so the dialog must hold a single editable field.
        compose.onNode(hasSetTextAction()).performTextInput("13911112222")
        compose.onNodeWithText("确定").performClick()
        load { it.bookingMessage == "添加成功" }
    }

    @Test
    fun recruitLocatesThenListsTheNearestLeadsAndShowsAPhone() {
        val context = backend.context
        // The app's own consent is recorded, then both platform location permissions are granted
        // through the shadow application.
        context.confirmPermissionConsent(AppPermissionConsent.APPROXIMATE_LOCATION)
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>())
            .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locationManager = context.getSystemService(LocationManager::class.java)
        // The GPS provider is enabled on the shadow manager so the screen's location request is
        // served.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        show { s -> RecruitScreen(s, {}, vm::loadRecruit, vm::loadRecruitPhone, vm::clearRecruitPhone) }
        // Until a fix arrives the screen shows its locating text.
        compose.onNodeWithText("正在获取定位...").assertExists()
        // One simulated fix feeds the recruit load that the wait below observes.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 22.94; longitude = 113.38 })
        load { it.recruitSnapshot != null }
        // The order follows the server's ranking for this point, not the ids.
        assertEquals(listOf("r3", "r1", "r2"), state.recruitSnapshot!!.items.map { it.id })
        // Taps the second lead's phone button, so the phone fetched must be that lead's.
        compose.onAllNodesWithContentDescription("查看电话")[1].performClick()
        load { it.recruitPhone.isNotBlank() }
        // A substring match, because the phone number sits inside a longer line.
        compose.onNodeWithText("13700000001", substring = true).assertExists()
    }

    @Test
    fun fieldManagerAppliesForTheCurrentField() {
        // The same field id goes to the load, to the screen and to the apply call.
        load({ loadFieldManager("601") }) { it.fieldManagerSnapshot != null }
        show { s ->
            FieldManagerScreen(s.fieldManagerSnapshot, s.fieldManagerLoading, s.fieldManagerApplying, s.fieldManagerMessage, "白云考场", "601", {}, {}) { vm.applyFieldManager("601") }
        }
        // Before applying, the snapshot has no manager for this field.
        compose.onNodeWithText("本考场暂无管理人").assertExists()
        compose.onNodeWithText("申请负责人").performClick()
        // Waits for both the applied flag and the end of the request, so the button label has
        // settled.
        load { it.fieldManagerSnapshot!!.applied && !it.fieldManagerApplying }
        compose.onNodeWithText("已申请").assertExists()
    }
}
