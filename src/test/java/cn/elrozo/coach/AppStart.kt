/*
 * Runs the app end to end on the JVM against a local stub server and records its first two
 * screens. The test sets the server address, launches MainActivity, dumps the login screen, fills
 * in and submits the password form, then dumps the home screen. Each dump first waits for a known
 * text, so a screen that never appears fails with a timeout.
 */
package cn.elrozo.coach

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import cn.elrozo.coach.core.AppConfig
import cn.elrozo.coach.stub.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of `mvn test`): starts the backend's replacement, launches
 * MainActivity under Robolectric with coach.server pointing at it, prints what the login screen
 * and, after logging in as the seeded coach, the home tab show, and writes a PNG of each to
 * app/target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val server = StubServer().start()
        // Set before launching, so anything that reads the property while MainActivity starts
        // already gets the stub's address.
        System.setProperty(AppConfig.SERVER_PROPERTY, server.baseUrl)
        println("Backend replacement on ${server.baseUrl}")
        val app = ActivityScenario.launch(MainActivity::class.java)
        show(app, "login", "欢迎登录")
        // Each step reaches the form through the view model's state a frame or two later.
        compose.onNodeWithText("账号密码登录").performScrollTo().performClick()
        waitFor("账号")
        compose.onNodeWithText("账号").performTextInput("coach01")
        waitFor("coach01")
        compose.onNodeWithText("密码").performTextInput("drive123")
        // onNode demands exactly one match, so the login form must hold a single toggleable
        // control, which is switched on here before submitting.
        compose.onNode(isToggleable()).performClick()
        // Waits up to 30 s until some toggleable reports On; the login button is pressed only
        // after that.
        compose.waitUntil(30_000) { compose.onAllNodes(isToggleable() and isOn()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("登录").performScrollTo().performClick()
        show(app, "home", "首页")
        app.close()
        server.stop()
    }

    private fun waitFor(text: String) =
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun show(app: ActivityScenario<MainActivity>, name: String, waitText: String) {
        waitFor(waitText)
        compose.waitForIdle()
        println("== $name ==")
        // The screen and any dialog over it each have a root.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).printToString(Int.MAX_VALUE).lines()
            .filter { "Text = " in it || "ContentDescription = " in it }
            .forEach { println(it.trim()) }
        // NATIVE graphics mode makes decorView.draw produce real pixels; the bitmap is sized to
        // the laid-out window, and quality 100 has no effect on lossless PNG.
        app.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory; mkdirs creates target/screens on the
            // first run.
            val file = File("target/screens/$name.png").apply { parentFile?.mkdirs() }
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${file.absolutePath}")
        }
    }
}
