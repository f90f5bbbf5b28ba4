package cn.elrozo.coach

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasClickAction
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
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cn.elrozo.coach.core.AppConfig
import cn.elrozo.coach.data.road.Km3CollectionStore
import cn.elrozo.coach.data.road.Km3SourceMode
import cn.elrozo.coach.data.session.DataStoreSessionStore
import cn.elrozo.coach.stub.StubServer
import cn.elrozo.coach.ui.main.Km3CollectionViewModel
import cn.elrozo.coach.ui.main.Km3CollectionViewModelFactory
import java.io.File
import java.time.Duration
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
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * The app as it starts: MainActivity builds everything against the backend's replacement, which
 * the coach.server setting points it at.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val server = StubServer().start().also { System.setProperty(AppConfig.SERVER_PROPERTY, it.baseUrl) }
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val sessionStore = DataStoreSessionStore(context)
        .also { runBlocking { it.clear() } }
    // Launched once the compose rule runs, so it finds the activity's content.
    private lateinit var app: ActivityScenario<MainActivity>

    @After
    fun stop() {
        app.close()
        server.stop()
        System.clearProperty(AppConfig.SERVER_PROPERTY)
    }

    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(30_000) {
        compose.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Typing reaches the form through the view model's state, a frame or two later. */
    private fun type(label: String, text: String) {
        compose.onNodeWithText(label).performTextInput(text)
        waitFor(text)
    }

    private fun logIn() {
        app = ActivityScenario.launch(MainActivity::class.java)
        waitFor("欢迎登录")
        // The speech engine that the exam view model probes at start answers, as the device's does.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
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
    fun legalPagesOfTheLoginFormGoBackToTheForm() {
        app = ActivityScenario.launch(MainActivity::class.java)
        listOf("《用户服务协议》", "《隐私政策》").forEach { link ->
            waitFor("欢迎登录")
            compose.onNodeWithText(link).performClick()
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("欢迎登录")).fetchSemanticsNodes().isEmpty() }
            back()
            app.onActivity { assertFalse(it.isFinishing) }
        }
        waitFor("欢迎登录")
    }

    @Test
    fun specialUserOpensLocationSettingsAndStatusAndIsToldWhyACorsProfileIsRefused() {
        server.state.user(1).addProperty("is_special", "1")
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
        waitFor("杭州市")
        compose.onNodeWithText("选择学员").performClick()
        waitFor("张三")
        compose.onNodeWithText("张三").performClick()
        compose.onNodeWithText("选择线路").performClick()
        waitFor("转塘一号线", substring = true)
        compose.onNodeWithText("转塘一号线", substring = true).performClick()
        // The route's steps stand as tiles with room of their own.
        waitFor("靠边停车")
        compose.onNodeWithText("靠边停车").assertIsDisplayed()
    }

    @Test
    fun posterCreateReachesItsButtonAndCreatesThePoster() {
        logIn()
        compose.onNodeWithTag("home-feature-reward").performClick()
        compose.onNodeWithTag("poster-template-award_01").performClick()
        waitFor("张三", substring = true)
        compose.onNodeWithText("张三", substring = true).performClick()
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
        compose.onNodeWithText("东门线路").assertExists()
    }

    @Test
    fun km3CollectionOnThePhonesGpsRecordsTheFixesFedAfterStart() {
        // A KM3 collection on the phone's GPS, kept from an earlier run of the app.
        val store = ViewModelStore()
        val km3 = ViewModelProvider(store, Km3CollectionViewModelFactory(Km3CollectionStore(File(context.filesDir, "road-k3-collections-v2"))))[Km3CollectionViewModel::class.java]
        km3.create("东门线路", 601, Km3SourceMode.GPS, 2, 3.5, 1)
        awaitUntil { km3.state.value.createdCollectionId != null }
        store.clear()
        // The shell's location controller comes from the process-wide AndroidViewModelFactory, which
        // keeps the application it was first given; the fixes go to that application's GPS.
        val locationManager = ViewModelProvider.AndroidViewModelFactory.getInstance(context)
            .create(AndroidViewModel::class.java).getApplication<Application>()
            .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        logIn()
        compose.onNodeWithTag("home-feature-more").performClick()
        compose.onNodeWithTag("more-menu-road_plan").performClick()
        compose.onNodeWithText("东门线路").performClick()
        // Location is allowed in the system settings beside the app, so no resume reaches the screen.
        waitFor("轨迹 0", substring = true)
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        compose.onNodeWithText("开始").performClick()
        compose.onNodeWithText("同意并继续").performClick()
        waitFor("GPS · 采集中")
        listOf(22.58, 22.5801, 22.5802).forEach { latitude ->
            ShadowSystemClock.advanceBy(Duration.ofMillis(1100))
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                longitude = 113.08
                accuracy = 3f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            shadowOf(Looper.getMainLooper()).idle()
        }
        waitFor("轨迹 3", substring = true)
    }
}
