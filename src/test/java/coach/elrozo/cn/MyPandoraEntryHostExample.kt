/*
 * Prints rather than asserts the first-launch flow. MyPandoraEntry is built and the intent it
 * starts is read; that intent then launches MyPandoraEntryActivity. The newest alert dialog's
 * message, the text of its clickable spans and its two buttons are written to standard output.
 */
package coach.elrozo.cn

import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Example: how DCloud's runtime starts the uni-app shell. It launches MyPandoraEntry, which hands
 * on the runtime's start activity redirected to MyPandoraEntryActivity; the runtime starts that,
 * and on the first launch its privacy dialog shows, printed here (text, links, buttons). Not a test
 * (surefire skips it): `mvn -q -B -o test -pl app -Dtest=MyPandoraEntryHostExample`.
 */
@RunWith(RobolectricTestRunner::class)
class MyPandoraEntryHostExample {
    @Test
    fun firstLaunch() {
        val entry = Robolectric.buildActivity(MyPandoraEntry::class.java).setup().get()
        // Robolectric only records the started intent, so the next activity is launched by hand
        // below.
        val intent = shadowOf(entry).nextStartedActivity
        println("MyPandoraEntry starts ${intent.component!!.className}")
        Robolectric.buildActivity(MyPandoraEntryActivity::class.java, intent).setup()
        // The dialog is created inside the activity, so it is found as the latest dialog the
        // shadow has seen.
        val window = ShadowAlertDialog.getLatestAlertDialog().window!!
        val text = window.findViewById<TextView>(R.id.tv_1)!!.text as Spanned
        println(text)
        // Each ClickableSpan's covered text is printed as one link.
        text.getSpans(0, text.length, ClickableSpan::class.java)
            .forEach { println("link ${text.subSequence(text.getSpanStart(it), text.getSpanEnd(it))}") }
        listOf(R.id.tv_cancel, R.id.tv_agree).forEach { println("button ${window.findViewById<TextView>(it)!!.text}") }
    }
}
