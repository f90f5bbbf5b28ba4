package cn.elrozo.coach

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.elrozo.coach.core.AppConfig
import cn.elrozo.coach.data.session.DataStoreSessionStore
import cn.elrozo.coach.stub.StubServer
import cn.elrozo.coach.ui.main.RoadAddressViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/**
 * The app as it starts: MainActivity builds everything against the backend's replacement, which
 * the coach.server setting points it at.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = StubServer().start().also { System.setProperty(AppConfig.SERVER_PROPERTY, it.baseUrl) }
    private val sessionStore = DataStoreSessionStore(ApplicationProvider.getApplicationContext())
        .also { runBlocking { it.clear() } }
    // Launched once the compose rule runs, so it finds the activity's content.
    private lateinit var app: ActivityScenario<MainActivity>

    @After
    fun stop() {
        app.close()
        server.stop()
        System.clearProperty(AppConfig.SERVER_PROPERTY)
    }

    private fun waitFor(text: String) = waitFor(hasText(text))

    private fun waitFor(matcher: SemanticsMatcher) = compose.waitUntil(30_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /** Waits until [value] is the figure shown next to [label]: after it, or before it if [valueFirst]. */
    private fun waitForFigure(label: String, value: String, valueFirst: Boolean = false) = compose.waitUntil(30_000) {
        val texts = compose.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
        texts.getOrNull(texts.indexOf(label) + if (valueFirst) -1 else 1) == value
    }

    /** Typing reaches the form through the view model's state, a frame or two later. */
    private fun type(label: String, text: String) {
        compose.onNodeWithText(label).performTextInput(text)
        waitFor(text)
    }

    private fun logIn() {
        app = ActivityScenario.launch(MainActivity::class.java)
        waitFor("欢迎登录")
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(30_000) { compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        type("手机号", "13800000001")
        compose.onNodeWithText("获取验证码").performClick()
        compose.waitUntil(30_000) { server.state.smsCodes["13800000001"] != null }
        type("验证码", server.state.smsCodes.getValue("13800000001"))
        compose.onNodeWithText("登录").performScrollTo().performClick()
        waitFor("首页")
        closeNotice()
        // The server offers a newer version than this build's; later is remembered for it.
        waitFor("发现新版本 V1.7.0")
        compose.onNodeWithText("稍后").performClick()
    }

    /** Back reaches the route only once the frame that shows it has been applied. */
    private fun back() {
        compose.waitForIdle()
        app.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /**
     * Picks 天河 from the field picker of the teach tab's setup, which stays open. The picker's cell
     * is not clicked: its toast would run on the I/O thread that the compose test's dispatcher resumes
     * the click on, so the listed field goes to the view model the click hands it to.
     */
    private fun pickTianhe() {
        compose.onNodeWithText("教学").performClick()
        compose.onNodeWithText("考场设置").performClick()
        compose.onNodeWithText("选择科三考场").performClick()
        // The account's last pick is restored, which may lie in another city.
        waitFor("广东")
        compose.onNodeWithText("广东").performClick()
        waitFor("广州市")
        compose.onNodeWithText("广州市").performClick()
        waitFor("天河")
        app.onActivity { activity ->
            val picker = ViewModelProvider(activity)[RoadAddressViewModel::class.java]
            runBlocking { picker.selectField(3, picker.state.value.km3.fields.single { it.tag == "天河" }) }
        }
        back()
        waitFor("天河")
    }

    /** The home notice pops up over the tabs once the home has loaded. */
    private fun closeNotice() {
        waitFor("积分规则调整")
        compose.onNodeWithText("关闭").performClick()
    }

    @Test
    fun startsOnTheLoginFormAndLogsInToTheHomeTab() {
        logIn()
        compose.onNodeWithText("邀请教练", substring = true).assertExists()
        val session = runBlocking { sessionStore.current() }!!
        assertEquals("phone-coach", session.group)
        assertTrue(session.userJson.contains("王教练"))
        // The daily posters load with the home.
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("暂无每日海报")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun tabsCentreButtonAndRoutesOpenAndGoBack() {
        logIn()
        compose.onNodeWithText("消息").performClick()
        compose.onNodeWithContentDescription("招生线索").assertExists()
        compose.onNodeWithText("教学").performClick()
        waitFor("路考仪")
        compose.onNodeWithText("中心").performClick()
        compose.onNodeWithContentDescription("福利").performClick()
        compose.waitUntil(30_000) { server.requests.contains("GET /v2/user/earn") }
        back()
        compose.onNodeWithText("首页").performClick()

        // From the home menu: the booking feature, then back to the tabs.
        compose.onNodeWithTag("home-feature-booking").performClick()
        compose.waitUntil(30_000) { server.requests.contains("GET /v1/coach/stus") }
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
        compose.onNodeWithTag("home-feature-road_plan").assertExists()
    }

    @Test
    fun restartKeepsTheSessionAndLogoutReturnsToTheLoginForm() {
        logIn()
        app.close()
        app = ActivityScenario.launch(MainActivity::class.java)
        waitFor("首页")
        compose.onNodeWithText("发现新版本 V1.7.0").assertDoesNotExist()

        compose.onNodeWithText("中心").performClick()
        compose.onNodeWithContentDescription("设置").performClick()
        compose.onNode(hasText("退出登录") and hasClickAction()).performClick()
        waitFor("欢迎登录")
    }

    @Test
    fun incomeIntegralAndVisitorFiguresCountTheSeededRecords() {
        logIn()
        compose.onNodeWithText("中心").performClick()
        compose.onNodeWithText("收入列表").performScrollTo().performClick()
        // One order a day up to today, paying 20.00 and 25.00 in turn.
        waitForFigure("今天", "25.00")
        waitForFigure("昨天", "20.00")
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
        waitForFigure("月访问量", if (LocalDate.now().dayOfMonth > 1) "2" else "1", valueFirst = true)
    }

    @Test
    fun thePickedFieldIsEditedByItsManagerDrilledAndTakesNewRoutesOfTheSpecialCoach() {
        logIn()
        pickTianhe()
        // coach01 manages 天河, so its start voices can be edited.
        compose.onNodeWithText("起步前语音").performClick()
        waitFor("删除")
        back()
        back()
        compose.onNodeWithText("播报灯光").performClick()
        waitFor("答案：示廓灯、危险报警闪光灯")
        back()
        // coach01 is special: 定位设置 and RTK collection are offered.
        compose.onNodeWithText("首页").performClick()
        compose.onNodeWithTag("home-feature-more").performClick()
        compose.onNodeWithTag("more-menu-location_settings").assertExists()
        compose.onNodeWithTag("more-menu-road_plan").performClick()
        compose.onNodeWithText("新增线路").performClick()
        type("线路名称", "天河一号线")
        compose.onNodeWithText("RTK").assertExists()
        compose.onNodeWithText("创建").assertIsEnabled()
    }

    @Test
    fun bannersAndIntegralTasksOpenTheRoutesTheirPathsName() {
        logIn()
        pickTianhe()
        back()
        // The teach banner opens the lighting page of the picked field.
        waitFor(hasContentDescription("科三灯光训练"))
        compose.onNodeWithContentDescription("科三灯光训练").performClick()
        waitFor("天河")
        back()
        compose.onNodeWithText("中心").performClick()
        compose.onNodeWithContentDescription("福利").performClick()
        waitFor(hasContentDescription("积分推广"))
        compose.onNodeWithContentDescription("积分推广").performClick()
        waitFor("帮助列表")
        back()
        // The check-in task opens its own page again; the others the routes only such paths reach.
        listOf(
            { waitFor("可用积分") },
            { waitFor(hasContentDescription("科三互动海报")) },
            { compose.waitUntil(30_000) { server.requests.contains("POST /v2/user/en-hash") } },
            { waitFor("线路不存在") },
            { waitFor("白云一号线") },
        ).forEachIndexed { task, opened ->
            compose.onAllNodes(hasText("去参加"))[task].performScrollTo().performClick()
            opened()
            compose.onNodeWithText("中心").assertDoesNotExist()
            back()
        }
    }
}
