/*
 * Tests the entry flow and the privacy dialog. entryIntent launches MyPandoraEntry and reads the
 * intent it records, launch starts MyPandoraEntryActivity from that intent, and dialog returns the
 * newest alert dialog, so each step sees whichever dialog was shown last. click asserts that a
 * button is wholly visible before tapping it, so a dialog too tall for the window fails. Agreement
 * persists across launches, while refusal does not.
 */
package coach.elrozo.cn

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Rect
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import com.gardevo.privacysupport.Privacy
import com.gardevo.privacysupport.ProtocolResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The older uni-app shell: its entry, the privacy dialog of the first launch and the protocol pages.
 * Native graphics measure the dialog's text as a device does, on Robolectric's 320×470 dp window.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PrivacyEntryTest {

    /** Starts MyPandoraEntry and returns the intent it hands on, as the runtime's entry does. */
    private fun entryIntent(): Intent {
        val entry = Robolectric.buildActivity(MyPandoraEntry::class.java).setup().get()
        // The started intent is only recorded, not run.
        return shadowOf(entry).nextStartedActivity
    }

    private fun launch(): MyPandoraEntryActivity =
        Robolectric.buildActivity(MyPandoraEntryActivity::class.java, entryIntent()).setup().get()

    /**
     * Always the newest dialog, so after a link opens its page this returns that page rather than
     * the privacy dialog.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    /** Taps a dialog button as a finger does: it has to lie wholly within the window. */
    private fun click(id: Int) {
        val button = dialog().window!!.findViewById<TextView>(id)!!
        val shown = Rect()
        // getGlobalVisibleRect is false when nothing is visible, and a clipped button shows a
        // smaller visible height than its own.
        assertTrue(button.getGlobalVisibleRect(shown) && shown.height() == button.height)
        button.performClick()
    }

    @Test
    fun entryReachesPrivacyDialogWhoseLinksOpenTheirPages() {
        assertEquals(MyPandoraEntryActivity::class.java.name, entryIntent().component!!.className)
        val activity = launch()
        val privacyDialog = dialog()
        assertTrue(privacyDialog.isShowing)
        val text = privacyDialog.window!!.findViewById<TextView>(R.id.tv_1)!!
        val spanned = text.text as Spanned
        val links = spanned.getSpans(0, spanned.length, ClickableSpan::class.java)
        assertEquals(listOf("《用户服务协议》", "《隐私政策》", "《第三方 SDK 服务商目录》"),
            links.map { spanned.subSequence(spanned.getSpanStart(it), spanned.getSpanEnd(it)).toString() })
        // Each link opens its page as a new dialog, whose title must be the name of that key's
        // protocol.
        links.zip(listOf("user", "policy", "third")).forEach { (link, key) ->
            link.onClick(text)
            assertEquals(ProtocolResult.obtain(key).name, shadowOf(dialog()).title)
        }
        val lastPage = dialog()
        // An unknown key shows no new dialog, so the latest is still the last page.
        Privacy(activity).showProtocol("unknown")
        assertSame(lastPage, dialog())
    }

    @Test
    fun refusingFinishesAndTheNextLaunchAsksAgain() {
        val activity = launch()
        val privacyDialog = dialog()
        click(R.id.tv_cancel)
        assertFalse(privacyDialog.isShowing)
        // Refusing finishes the activity.
        assertTrue(activity.isFinishing)
        launch()
        // A fresh dialog on relaunch shows that the refusal was not stored.
        assertNotSame(privacyDialog, dialog())
        assertTrue(dialog().isShowing)
    }

    @Test
    fun agreeingIsStoredAndTheNextLaunchShowsNoDialog() {
        val activity = launch()
        val privacyDialog = dialog()
        click(R.id.tv_agree)
        assertFalse(privacyDialog.isShowing)
        assertFalse(activity.isFinishing)
        // Agreement is stored, so the next launch is no longer the first entry.
        assertFalse(launch().isFirstEnterApp)
        // No new dialog was created; the latest is still the one agreed to.
        assertSame(privacyDialog, dialog())
    }
}
