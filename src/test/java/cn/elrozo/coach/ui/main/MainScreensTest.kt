package cn.elrozo.coach.ui.main

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.onAllNodesWithText
import cn.elrozo.coach.data.home.HomeBanner
import cn.elrozo.coach.data.home.HomeSnapshot
import cn.elrozo.coach.data.notice.NoticeDetail
import cn.elrozo.coach.data.notice.NoticeItem
import cn.elrozo.coach.data.notice.NoticeListSnapshot
import cn.elrozo.coach.data.poster.PosterAccessException
import cn.elrozo.coach.data.poster.PosterDailyDay
import cn.elrozo.coach.data.poster.PosterDailyFeed
import cn.elrozo.coach.data.poster.PosterDailySlot
import cn.elrozo.coach.data.poster.PosterStudent
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.robolectric.Shadows.shadowOf
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreensTest {
    val compose = createComposeRule()

    /** The compose rule starts a bare ComponentActivity, which the app's manifest does not declare. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        val context = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        base
    }.around(compose)

    @Test
    fun qrCodeDecodesBackToItsContent() {
        val content = "https://h5.drivecoach.example/coach/invite?id=42"
        val bitmap = generateQrCodeBitmap(content)
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        assertEquals(content, MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source))).text)
    }

    @Test
    fun noticeListOpensTheTappedNoticeAndDetailShowsItsText() {
        val notice = NoticeItem("7", "考场调整", "2024-03-05")
        var opened: NoticeItem? = null
        var state by mutableStateHolder(MainUiState(noticeListSnapshot = NoticeListSnapshot(1, listOf(notice))))
        compose.setContent {
            if (state.noticeDetail == null) NoticeListScreen(state, {}) { opened = it } else NoticeDetailScreen(state, {})
        }
        compose.onNodeWithText("考场调整").performClick()
        assertEquals(notice, opened)
        state = state.copy(noticeDetail = NoticeDetail("7", "考场调整", "周六停考", "2024-03-05"))
        compose.onNodeWithText("周六停考").assertExists()
    }

    @Test
    fun posterHomeOffersTheTemplatesOfTheQueriedType() {
        var chosen = ""
        compose.setContent { PosterHomeScreen("type=diploma", {}) { chosen = it } }
        compose.onNodeWithTag("poster-template-award_01").assertDoesNotExist()
        compose.onNodeWithTag("poster-template-diploma_02").performClick()
        assertEquals("diploma_02", chosen)
    }

    @Test
    fun posterCreateDrawsTheCertificateForTheChosenStudentAndOpensTheCreatedPoster() {
        val submitted = mutableListOf<Triple<File, String, String>>()
        var createdId = ""
        var state by mutableStateHolder(MainUiState(posterStudents = listOf(PosterStudent("s1", "李四", "13800000002"))))
        compose.setContent {
            // Scrolls like the shell's route column, so the submit button can be reached.
            Column(Modifier.verticalScroll(rememberScrollState())) {
                PosterCreateScreen(state, "template=award_02", {}, { file, title, id -> submitted += Triple(file, title, id) }) { createdId = it }
            }
        }
        compose.onNodeWithText("生成海报").performScrollTo().performClick()
        compose.onNodeWithText("请选择学员").performScrollTo().assertExists()
        compose.onNodeWithText("李四  13800000002").performScrollTo().performClick()
        compose.onAllNodesWithText("科目名称，如科目二")[0].performTextInput("科目二")
        compose.onNodeWithText("生成海报").performScrollTo().performClick()
        compose.waitUntil(10_000) { submitted.isNotEmpty() }
        val (file, title, studentId) = submitted.single()
        assertTrue(file.length() > 0)
        assertEquals("s1", studentId)
        assertTrue(title, title.startsWith("恭喜李四学员获得奖状"))
        state = state.copy(posterCreatedId = "p9")
        compose.waitForIdle()
        assertEquals("p9", createdId)
    }

    @Test
    fun homeTabOpensFeaturesAndOffersTheInviteForALockedPoster() {
        val opened = mutableListOf<RouteSpec>()
        var reloads = 0
        var invited = 0
        val feed = PosterDailyFeed("20240305", listOf(PosterDailyDay("20240305", "0305", "今天", listOf(PosterDailySlot("m1", 1, "", "locked", "", 600, 900, "1")))))
        compose.setContent {
            HomeTab(
                MainUiState(homePosterFeed = feed),
                HomeFeatureCatalog.defaultHome,
                { reloads++ },
                { opened += it },
                {},
                { throw PosterAccessException(0, 0, "邀请1位教练后解锁") },
                { invited++ },
            )
        }
        assertEquals(1, reloads)
        compose.onNodeWithTag("home-feature-diploma").performClick()
        assertEquals(52 to "type=diploma", opened.single().let { it.id to it.query })
        compose.onNodeWithTag("home-poster-m1").performClick()
        compose.onNodeWithText("邀请1位教练后解锁").assertExists()
        compose.onNodeWithText("邀请教练").performClick()
        assertEquals(1, invited)
    }

    @Test
    fun homeTabShowsTheLoadedHomeWithoutReloading() {
        var reloads = 0
        compose.setContent {
            HomeTab(MainUiState(homeSnapshot = HomeSnapshot(listOf(HomeBanner("")), "学车找王教练", emptyList())), HomeFeatureCatalog.defaultHome, { reloads++ }, {}, {}, { error("") }, {})
        }
        compose.onNodeWithText("学车找王教练").assertExists()
        assertEquals(0, reloads)
    }
}

private fun <T> mutableStateHolder(value: T) = androidx.compose.runtime.mutableStateOf(value)
