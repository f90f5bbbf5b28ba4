/*
 * Launches MainActivity under Robolectric against a StubServer whose URL is handed over through a
 * system property, then drives the Compose UI through semantics matchers. The logIn helper is the
 * shared path: launch, answer the speech engine, let the exam view model's first load finish,
 * agree to the terms, request and type the SMS code, log in, then dismiss the home notice and the
 * update prompt. Other helpers wait for text with a 30 s timeout, press back on the dispatcher,
 * pick a field straight through RoadAddressViewModel, and fetch the phone's LocationManager. Tests
 * check the screen, the server's recorded requests and state, the DataStore session, files, toasts
 * and started intents.
 */
package cn.elrozo.coach

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.elrozo.coach.core.AppConfig
import cn.elrozo.coach.data.field.AddressItem
import cn.elrozo.coach.data.road.Km3CollectionStore
import cn.elrozo.coach.data.road.Km3SourceMode
import cn.elrozo.coach.data.session.DataStoreSessionStore
import cn.elrozo.coach.stub.StubServer
import cn.elrozo.coach.ui.main.Km3CollectionViewModel
import cn.elrozo.coach.ui.main.Km3CollectionViewModelFactory
import cn.elrozo.coach.ui.main.MainViewModel
import cn.elrozo.coach.ui.main.PhoneGpsExamViewModel
import cn.elrozo.coach.ui.main.RoadAddressViewModel
import com.google.gson.JsonParser
import java.io.File
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

/**
 * The app as it starts: MainActivity builds everything against the backend's replacement, which
 * the coach.server setting points it at.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MainLooperToast::class])
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * The property is set before any activity starts so that MainActivity's config picks up the
     * stub's URL; stop clears it again.
     */
    private val server = StubServer().start().also { System.setProperty(AppConfig.SERVER_PROPERTY, it.baseUrl) }
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Cleared at construction so every test starts with no stored session.
     */
    private val sessionStore = DataStoreSessionStore(context)
        .also { runBlocking { it.clear() } }
    // Launched once the compose rule runs, so it finds the activity's content.
    private lateinit var app: ActivityScenario<MainActivity>

    @After
    fun stop() {
        // The activity is closed before the server stops, so no screen is left calling a stopped
        // server.
        app.close()
        server.stop()
        System.clearProperty(AppConfig.SERVER_PROPERTY)
    }

    /**
     * Exact match unless [substring] is set.
     */
    private fun waitFor(text: String, substring: Boolean = false) = waitFor(hasText(text, substring))

    /**
     * Fails the test if no node matches within 30 s.
     */
    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until [value] is the figure shown next to [label]: after it, or before it if [valueFirst]. */
    private fun waitForFigure(label: String, value: String, valueFirst: Boolean = false) = compose.waitUntil(30_000) {
        // Gathers every text of the unmerged tree in traversal order, so a label and its figure
        // are adjacent entries.
        val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        // Example: texts [今天, 25.00] with label 今天 read index 1, which is 25.00; with valueFirst
        // the entry before the label is read instead, and an index outside the list gives null, so
        // the wait goes on.
        texts.getOrNull(texts.indexOf(label) + if (valueFirst) -1 else 1) == value
    }

    /** Typing reaches the form through the view model's state, a frame or two later. */
    private fun type(label: String, text: String) {
        // Waiting for the typed text confirms it has come back through the view model's state
        // before the next step.
        compose.onNodeWithText(label).performTextInput(text)
        waitFor(text)
    }

    private fun logIn() {
        app = ActivityScenario.launch(MainActivity::class.java)
        waitFor("欢迎登录")
        // The speech engine that the exam view model probes at start answers, as the device's does.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Its first load, refused before anyone logs in, ends before the form is used: a refusal
        // clears the stored session, which must not meet the one the login saves.
        app.onActivity { awaitUntil { !ViewModelProvider(it)[PhoneGpsExamViewModel::class.java].state.value.loading } }
        // onNode needs exactly one match, and the terms checkbox is the only toggleable on the
        // form.
        compose.onNode(isToggleable()).performClick()
        // Waits until the click has been applied and the box shows as on.
        compose.waitUntil(30_000) { compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        type("手机号", "13800000001")
        // The number's quick-login check answers first; its answer resets the form's message.
        waitFor("王教练 已绑定微信，可快捷登录")
        compose.onNodeWithText("获取验证码").performClick()
        // The form is free again once the app has the server's answer, not when the server sends.
        waitFor("验证码已发送")
        // The code is read from the stub's record of sent codes.
        type("验证码", server.state.smsCodes.getValue("13800000001"))
        // Scrolled first because the button can lie below the visible part of the form.
        compose.onNodeWithText("登录").performScrollTo().performClick()
        waitFor("首页")
        // The notice has to be closed before the update prompt and the tabs can be used.
        closeNotice()
        // The server offers a newer version than this build's; later is remembered for it.
        waitFor("发现新版本 V1.7.0")
        compose.onNodeWithText("稍后").performClick()
    }

    /** Back reaches the route only once the frame that shows it has been applied. */
    private fun back() {
        // Without the idle wait, back could reach the screen behind the one just opened.
        compose.waitForIdle()
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /**
     * Picks a field of 广州市 by its tag from the field picker of the teach tab's setup, which stays
     * open. 广东 lists the fields of its first city, 广州市. The picker's cell is not clicked: its
     * toast would run on the I/O thread that the compose test's dispatcher resumes the click on, so
     * the listed field goes to the view model the click hands it to.
     */
    private fun pickField(tag: String) {
        compose.onNodeWithText("教学").performClick()
        compose.onNodeWithText("考场设置").performClick()
        // Opens the picker from the teach tab's exam-field setup.
        compose.onNodeWithText("选择科三考场").performClick()
        // The account's last pick is restored, which may lie in another city.
        waitFor("广东")
        compose.onNodeWithText("广东").performClick()
        app.onActivity { activity ->
            val picker = ViewModelProvider(activity)[RoadAddressViewModel::class.java]
            // 广东's pick starts over from no field, which tells it from the restored one.
            var field: AddressItem? = null
            awaitUntil {
                // Accepts only a finished load for 广州市 with no field picked, then looks up the
                // field by its tag.
                field = picker.state.value.km3.takeIf { !it.loading && it.selection.city?.title == "广州市" && it.selection.field == null }
                    ?.fields?.firstOrNull { it.tag == tag }
                field != null
            }
            // selectField suspends, so it is run to completion before the picker is closed.
            runBlocking { picker.selectField(3, field) }
        }
        // Back closes the picker; the picked tag then shows on the setup screen.
        back()
        waitFor(tag)
    }

    /**
     * The GPS that the shell's location controller listens to. The controller comes from the
     * process-wide AndroidViewModelFactory, which keeps the application it was first given.
     */
    private fun phoneGps() = ViewModelProvider.AndroidViewModelFactory.getInstance(context)
        .create(AndroidViewModel::class.java).getApplication<Application>()
        .getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /** The server's copy of road plan [id], read with the session's token. */
    private fun serverRoadPlan(id: Long) = JsonParser.parseString(
        URL("${server.baseUrl}/v2/road-plan/detail?id=$id&access-token=${runBlocking { sessionStore.current() }!!.accessToken}").readText(),
    ).asJsonObject["data"].asJsonObject

    /** The home notice pops up over the tabs once the home has loaded. */
    private fun closeNotice() {
        // The notice title shows only once home has loaded, and only then can 关闭 be clicked.
        waitFor("积分规则调整")
        compose.onNodeWithText("关闭").performClick()
    }

    @Test
    fun startsOnTheLoginFormAndLogsInToTheHomeTab() {
        logIn()
        compose.onNodeWithText("邀请教练", substring = true).assertExists()
        val session = runBlocking { sessionStore.current() }!!
        // The stub gives an SMS login this group.
        assertEquals("phone-coach", session.group)
        assertTrue(session.userJson.contains("王教练"))
        // The daily posters load with the home.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("暂无每日海报")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun tabsCentreButtonAndRoutesOpenAndGoBack() {
        logIn()
        compose.onNodeWithText("消息").performClick()
        // The messages tab is recognised by one of its icons.
        compose.onNodeWithContentDescription("招生线索").assertExists()
        compose.onNodeWithText("教学").performClick()
        waitFor("路考仪")
        compose.onNodeWithText("中心").performClick()
        compose.onNodeWithContentDescription("福利").performClick()
        // The request log proves that the welfare route loaded its data from the server.
        compose.waitUntil(30_000) { server.requests.contains("GET /v2/user/earn") }
        back()
        compose.onNodeWithText("首页").performClick()

        // From the home menu: the booking feature, then back to the tabs.
        compose.onNodeWithTag("home-feature-booking").performClick()
        // waitForIdle inside the poll lets Compose run the click before the request log is
        // checked.
        awaitUntil { compose.waitForIdle(); server.requests.contains("GET /v1/coach/stus") }
        // The booking's student invite keeps the QR image the server serves.
        compose.onNodeWithText("添加学员+").performClick()
        val studentQr = File(ApplicationProvider.getApplicationContext<Application>().filesDir, "invite-cache/student_qr.png")
        // The invite image is cached under filesDir before the test goes back.
        awaitUntil { compose.waitForIdle(); studentQr.isFile }
        back()
        // Two backs: one for the invite, one for the booking route.
        back()
        compose.onNodeWithTag("home-feature-more").performClick()
        waitFor("更多功能")
        // Pinning a feature from the More menu puts it first on home.
        compose.onNodeWithTag("more-menu-road_plan").performTouchInput { longClick() }
        compose.onNodeWithText("放到首位").performClick()
        // Back on home, the pinned feature stands first and opens its route.
        compose.waitUntil(30_000) { compose.onAllNodes(hasTestTag("home-feature-road_plan")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("home-feature-road_plan").performClick()
        waitFor("新增线路")
        back()
        // The pinned item is still on home after returning from its route.
        compose.onNodeWithTag("home-feature-road_plan").assertExists()
    }

    @Test
    fun profileEditSurvivesReopeningAndCashOutShowsTheNewBalance() {
        logIn()
        compose.onNodeWithText("中心").performClick()
        compose.onNodeWithText("王教练").performClick()
        compose.onNodeWithText("昵称").performClick()
        // The field found is the text input that still holds the old nickname.
        compose.onNode(hasSetTextAction() and hasText("王教练")).performTextReplacement("王老师")
        compose.onNodeWithText("保存").performClick()
        // The stored profile follows the save, so 个人信息 opened again shows the new nickname.
        awaitUntil { runBlocking { sessionStore.current() }!!.userJson.contains("王老师") }
        // The first successful save closes the dialog.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("修改昵称").fetchSemanticsNodes().isEmpty() }
        // Closing and reopening the profile page shows what was stored, not what was typed.
        back()
        compose.onNodeWithText("王老师").performClick()
        compose.onNode(hasText("昵称") and hasText("王老师")).assertExists()
        back()

        // After a cash-out the screen shows the balance the server lowered.
        compose.onNodeWithText("收入列表").performClick()
        compose.onNodeWithText("提现").performClick()
        waitFor("可提现金额¥ 350.00")
        // The first text field takes the amount and the second the name.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("50")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("王教练")
        compose.onNodeWithText("提交").performScrollTo().performClick()
        // The balance drops from 350.00 to 300.00 by the 50 withdrawn.
        waitFor("可提现金额¥ 300.00")
    }

    @Test
    fun fieldSetupSavesAndTheManagerApplicationShowTheirConfirmations() {
        logIn()
        pickField("天河")
        // Each save or delete shows the server's answer above the reloaded list.
        compose.onNodeWithText("起步前语音").performClick()
        // The start voice's text shows once its list has loaded.
        waitFor("请起步，继续完成考试")
        // Editing is offered once the field's manager is loaded.
        waitFor("保存到服务器")
        compose.onNodeWithText("保存到服务器").performScrollTo().performClick()
        waitFor("起步语音已保存")
        back()
        compose.onNodeWithText("灯光指令").performClick()
        waitFor("夜间在没有路灯的道路行驶")
        // Deletes the first lighting question in the list.
        compose.onAllNodesWithText("删除")[0].performScrollTo().performClick()
        waitFor("灯光题目已删除")
        back()
        compose.onNodeWithText("科三评判").performScrollTo().performClick()
        waitFor("方向偏移")
        compose.onNodeWithText("保存").performClick()
        waitFor("评判规则已保存")
        back()
        // Two backs leave the judging page and the setup.
        back()
        // 白云 has no manager yet.
        pickField("白云")
        back()
        compose.onNodeWithText("申请管理人").performClick()
        waitFor("申请负责人")
        compose.onNodeWithText("申请负责人").performClick()
        waitFor("申请已提交，等待审核")
    }

    @Test
    fun homeNoticeStaysClosedAndArticlesOpenTheirDetail() {
        logIn()
        // Closed once, the notice stays closed when the home tab comes back from a route.
        compose.onNodeWithTag("home-feature-booking").performClick()
        // Opening a route takes the tabs off screen; coming back shows them again.
        waitFor("教练预约列表")
        back()
        waitFor("每日海报")
        // Once closed, the notice is not shown again.
        compose.onNodeWithText("积分规则调整").assertDoesNotExist()
        // An article of a home category opens its detail, which recommends the rest of its category.
        compose.onNodeWithText("起步前的六个检查").performScrollTo().performClick()
        waitFor("推荐更多")
        compose.onNodeWithText("科目三灯光操作要点").assertExists()
        // The date label of the article opened.
        compose.onNodeWithText("12月01日").assertExists()
        // The welfare banner's article (route 8) recommends nothing of that one.
        back()
        compose.onNodeWithText("中心").performClick()
        compose.onNodeWithContentDescription("福利").performClick()
        waitFor(hasContentDescription("积分推广"))
        compose.onNodeWithContentDescription("积分推广").performClick()
        waitFor("冬季招生怎么做")
        // This article's detail has no recommendation section.
        compose.onNodeWithText("推荐更多").assertDoesNotExist()
    }

    @Test
    fun homePosterForwardsAndPreviewsWithTheCoachQr() {
        logIn()
        // The coach's QR comes with the user centre, which loads beside the home.
        app.onActivity { awaitUntil { ViewModelProvider(it)[MainViewModel::class.java].uiState.value.homePosterQrUrl.isNotEmpty() } }
        // The first day's posters show once the next day's label is scrolled to. 转发 asks first,
        // then hands the poster, drawn with the coach's QR code, to the system's share sheet.
        compose.onNodeWithText("12-13").performScrollTo()
        // The first clickable 转发 among the posters.
        compose.onAllNodes(hasText("转发") and hasClickAction())[0].performClick()
        waitFor("转发海报")
        // The dialog's own 转发, which confirms the share.
        compose.onNode(hasText("转发") and hasAnyAncestor(isDialog())).performClick()
        val application = ApplicationProvider.getApplicationContext<Application>()
        // Sharing starts a chooser intent.
        awaitUntil { compose.waitForIdle(); shadowOf(application).peekNextStartedActivity()?.action == Intent.ACTION_CHOOSER }
        // 保存 puts it into the gallery and copies the text.
        compose.onAllNodes(hasText("保存") and hasClickAction())[0].performClick()
        awaitUntil { compose.waitForIdle(); ShadowToast.getTextOfLatestToast() == "图片已保存到系统相册，完整文案已复制" }
        // Exactly one insert into the external images collection.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(application.contentResolver).insertStatements.single().uri)
        // Its preview is drawn the same way.
        compose.onNodeWithTag("home-poster-501").performClick()
        // Passes once the preview has written a file into its cache directory.
        awaitUntil { compose.waitForIdle(); File(application.cacheDir, "home-poster-preview").list().orEmpty().isNotEmpty() }
    }

    @Test
    fun restartKeepsTheSessionAndLogoutReturnsToTheLoginForm() {
        logIn()
        // Relaunching the activity stands for a restart of the app.
        app.close()
        app = ActivityScenario.launch(MainActivity::class.java)
        // Home shows straight away from the stored session, without the login form.
        waitFor("首页")
        // The update that was put off with 稍后 is not offered again.
        compose.onNodeWithText("发现新版本 V1.7.0").assertDoesNotExist()

        compose.onNodeWithText("中心").performClick()
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNode(hasText("退出登录") and hasClickAction()).performClick()
        // Logout goes back to the login form.
        waitFor("欢迎登录")
    }

    @Test
    fun legalPagesOfTheLoginFormGoBackToTheForm() {
        app = ActivityScenario.launch(MainActivity::class.java)
        // Each legal page is opened and closed in turn from a fresh login form.
        listOf("《用户服务协议》", "《隐私政策》").forEach { link ->
            waitFor("欢迎登录")
            compose.onNodeWithText(link).performClick()
            // The link has left the form once the welcome title is gone.
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("欢迎登录")).fetchSemanticsNodes().isEmpty() }
            back()
            // Back returns to the form instead of finishing the activity.
            app.onActivity { assertFalse(it.isFinishing) }
        }
        waitFor("欢迎登录")
    }

    @Test
    fun specialUserOpensLocationSettingsAndStatusAndIsToldWhyACorsProfileIsRefused() {
        logIn()
        compose.onNodeWithTag("home-feature-more").performClick()
        compose.onNodeWithTag("more-menu-location_settings").performClick()
        waitFor("RTK 设备")
        compose.onNodeWithText("定位状态").performClick()
        waitFor("RTK 状态")
        compose.onNodeWithText("添加").performScrollTo().performClick()
        type("名称", "站点一")
        type("服务地址", "ntrip://127.0.0.1")
        type("挂载点", "RTCM32")
        compose.onNodeWithText("保存").performScrollTo().performClick()
        waitFor("CORS 服务地址格式无效，请只填写主机名或 IP")
    }

    @Test
    fun voiceRoadExamShowsTheCoachsStudentsAndRouteStepsAfterLoggingIn() {
        logIn()
        compose.onNodeWithText("教学").performClick()
        compose.onNodeWithText("路考仪").performClick()
        // The page shows its city once it has loaded.
        waitFor("杭州市")
        compose.onNodeWithText("选择学员").performClick()
        waitFor("张三")
        compose.onNodeWithText("张三").performClick()
        compose.onNodeWithText("选择线路").performClick()
        waitFor("转塘一号线", substring = true)
        compose.onNodeWithText("转塘一号线", substring = true).performClick()
        // The route's steps stand as tiles with room of their own.
        waitFor("靠边停车")
        // The tile is actually displayed, not just present in the tree.
        compose.onNodeWithText("靠边停车").assertIsDisplayed()
    }

    @Test
    fun posterCreateReachesItsButtonAndCreatesThePoster() {
        logIn()
        compose.onNodeWithTag("home-feature-reward").performClick()
        compose.onNodeWithTag("poster-template-award_01").performClick()
        waitFor("张三", substring = true)
        compose.onNodeWithText("张三", substring = true).performClick()
        // The subject input is found by its placeholder text.
        compose.onNodeWithText("科目名称，如科目二").performTextInput("科目三")
        compose.onNodeWithText("生成海报").performScrollTo().performClick()
        waitFor("海报详情")
    }

    @Test
    fun roadPlanCreateDialogKeepsTheNameAcrossTheFieldPicker() {
        logIn()
        compose.onNodeWithTag("home-feature-more").performClick()
        compose.onNodeWithTag("more-menu-road_plan").performClick()
        compose.onNodeWithText("新增线路").performClick()
        type("线路名称", "东门线路")
        compose.onNodeWithText("选择考场").performClick()
        waitFor("广东")
        back()
        waitFor("线路名称")
        // The name typed before opening the picker is still in the dialog afterwards.
        compose.onNodeWithText("东门线路").assertExists()
    }

    @Test
    fun km3CollectionOnThePhonesGpsRecordsTheFixesFedAfterStart() {
        // A KM3 collection on the phone's GPS, kept from an earlier run of the app.
        val store = ViewModelStore()
        // A separate ViewModelStore over the same directory the app uses; clearing it before logIn
        // leaves the collection only on disk, so the app's own view model loads it from there.
        val km3 = ViewModelProvider(store, Km3CollectionViewModelFactory(Km3CollectionStore(File(context.filesDir, "road-k3-collections-v2"))))[Km3CollectionViewModel::class.java]
        km3.create("东门线路", 601, Km3SourceMode.GPS, 2, 3.5, 1)
        awaitUntil { km3.state.value.createdCollectionId != null }
        store.clear()
        // Fetched before logIn so the fixes go to the same LocationManager the app listens to.
        val locationManager = phoneGps()
        logIn()
        compose.onNodeWithTag("home-feature-more").performClick()
        compose.onNodeWithTag("more-menu-road_plan").performClick()
        compose.onNodeWithText("东门线路").performClick()
        // Location is allowed in the system settings beside the app, so no resume reaches the screen.
        waitFor("轨迹 0", substring = true)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        compose.onNodeWithText("开始").performClick()
        // Recording needs the consent dialog to be accepted.
        compose.onNodeWithText("同意并继续").performClick()
        waitFor("GPS · 采集中")
        listOf(22.58, 22.5801, 22.5802).forEach(locationManager::feedGpsFix)
        // The count of 3 matches the three fixes fed after start.
        waitFor("轨迹 3", substring = true)
    }

    @Test
    fun incomeIntegralAndVisitorFiguresCountTheSeededRecords() {
        logIn()
        compose.onNodeWithText("中心").performClick()
        compose.onNodeWithText("收入列表").performScrollTo().performClick()
        // One order a day up to today, paying 20.00 and 25.00 in turn.
        waitForFigure("今天", "25.00")
        waitForFigure("昨天", "20.00")
        // The total covers every seeded order, not only the last two days.
        waitForFigure("总收益", "270.00")
        back()
        compose.onNodeWithContentDescription("福利").performClick()
        waitForFigure("今天", "10", valueFirst = true)
        waitForFigure("昨天", "50", valueFirst = true)
        back()
        compose.onNodeWithText("首页").performClick()
        compose.onNodeWithTag("home-feature-more").performClick()
        compose.onNodeWithTag("more-menu-visitor").performScrollTo().performClick()
        // One visitor today, one yesterday and one 40 days ago.
        waitForFigure("今天访问量", "1", valueFirst = true)
        waitForFigure("昨天访问量", "1", valueFirst = true)
        // On the first of the month yesterday falls in the previous month, so only today's visit
        // counts; the visit 40 days ago never does.
        waitForFigure("月访问量", if (LocalDate.now().dayOfMonth > 1) "2" else "1", valueFirst = true)
    }

    @Test
    fun thePickedFieldIsEditedByItsManagerDrilledAndTakesNewRoutesOfTheSpecialCoach() {
        logIn()
        pickField("天河")
        // coach01 manages 天河, so its start voices can be edited.
        compose.onNodeWithText("起步前语音").performClick()
        // A delete button shows that editing is allowed for this manager.
        waitFor("删除")
        back()
        back()
        compose.onNodeWithText("播报灯光").performClick()
        waitFor("答案：示廓灯、危险报警闪光灯")
        back()
        // coach01 is special: 定位设置 and RTK collection are offered.
        compose.onNodeWithText("首页").performClick()
        compose.onNodeWithTag("home-feature-more").performClick()
        // The location settings entry exists only for this account.
        compose.onNodeWithTag("more-menu-location_settings").assertExists()
        compose.onNodeWithTag("more-menu-road_plan").performClick()
        compose.onNodeWithText("新增线路").performClick()
        type("线路名称", "天河一号线")
        compose.onNodeWithText("RTK").assertExists()
        // The create button is already enabled with just a name typed.
        compose.onNodeWithText("创建").assertIsEnabled()
    }

    @Test
    fun bannersAndIntegralTasksOpenTheRoutesTheirPathsName() {
        logIn()
        pickField("天河")
        back()
        // The teach banner opens the lighting page of the picked field.
        waitFor(hasContentDescription("科三灯光训练"))
        compose.onNodeWithContentDescription("科三灯光训练").performClick()
        // The lighting page names the field picked before.
        waitFor("天河")
        back()
        compose.onNodeWithText("中心").performClick()
        compose.onNodeWithContentDescription("福利").performClick()
        waitFor("去参加")
        // The check-in task opens its own page again; the others the routes only such paths reach.
        listOf(
            { waitFor("可用积分") },
            { waitFor(hasContentDescription("科三互动海报")) },
            { compose.waitUntil(30_000) { server.requests.contains("POST /v2/user/en-hash") } },
            { waitFor("白云环线") },
            { waitFor("白云一号线") },
        ).forEachIndexed { task, opened ->
            compose.onAllNodes(hasText("去参加"))[task].performScrollTo().performClick()
            opened()
            compose.onNodeWithText("中心").assertDoesNotExist()
            back()
        }
    }

    @Test
    fun planDetailKeepsItsOwnFieldUntilOneIsPickedThroughItAndConfirmsTheSave() {
        logIn()
        pickField("天河")
        back()
        compose.onNodeWithText("中心").performClick()
        compose.onNodeWithContentDescription("福利").performClick()
        waitFor("完善线路")
        // The fifth 去参加 opens the plan page.
        compose.onAllNodes(hasText("去参加"))[4].performScrollTo().performClick()
        // 白云一号线 stands on 白云 (601), whatever the teach tab picked; saving keeps it there.
        waitFor("考场：601")
        compose.onNodeWithText("保存").performClick()
        waitFor("线路已保存")
        // The server's copy keeps field 601 after the save.
        assertEquals(601, serverRoadPlan(41)["field_id"].asInt)
        // A field picked through the page's own 选择考场 replaces it.
        compose.onNodeWithText("选择考场").performClick()
        waitFor("天河")
        compose.onNodeWithText("天河").performClick()
        waitFor("考场：天河")
        compose.onNodeWithText("保存").performClick()
        // Picking 天河 through the page saves field 602.
        awaitUntil { serverRoadPlan(41)["field_id"].asInt == 602 }
    }

    @Test
    fun integralTaskCollectsTheSeededDraftPlanUntilTheServerHoldsItCompleted() {
        val locationManager = phoneGps()
        logIn()
        compose.onNodeWithText("中心").performClick()
        compose.onNodeWithContentDescription("福利").performClick()
        waitFor("采集线路")
        // The fourth 去参加 opens the draft collection.
        compose.onAllNodes(hasText("去参加"))[3].performScrollTo().performClick()
        // The draft begun at the gate: two points and 起步.
        waitFor("主轨迹 2 点", substring = true)
        // Permission is granted only after the page shows, as in the KM3 test above.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        compose.onNodeWithText("开始采集").performClick()
        compose.onNodeWithText("同意并继续").performClick()
        waitFor("暂停采集")
        // Three fixes are fed after start; the count then goes from 2 to 5.
        listOf(23.1831, 23.1841, 23.1851).forEach(locationManager::feedGpsFix)
        waitFor("主轨迹 5 点", substring = true)
        compose.onNodeWithText("暂停采集").performClick()
        waitFor("开始采集")
        compose.onNodeWithText("确认完成").performClick()
        compose.onNodeWithText("完成并上传").performClick()
        // Completion is checked on the server, which holds the uploaded plan.
        awaitUntil { serverRoadPlan(42)["status"].asString == "completed" }
        assertEquals(6, serverRoadPlan(42)["point_count"].asInt)
    }
}
