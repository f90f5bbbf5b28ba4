/*
 * Composable button content that clears any pending share when tapped and launches a coroutine to
 * share the personalized poster with the full copy text and coach details. The coroutine runs in
 * the scope supplied at construction, and any failure other than cancellation is shown as a toast.
 */
package cn.elrozo.coach.ui.main

import android.content.Context
import android.widget.Toast
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HomePosterShareButtonContent(
    private val scope: CoroutineScope,
    private val context: Context,
    private val payload: HomePosterActionPayload,
    private val fullCopyText: String,
    private val coachInfo: HomePosterCoachInfo,
    private val pendingShare: MutableState<Pair<HomePosterActionPayload, String>?>,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        TextButton(
            onClick = {
                onShareClick(
                    scope = scope,
                    state = pendingShare,
                    context = context,
                    payload = payload,
                    fullCopyText = fullCopyText,
                    coachInfo = coachInfo,
                )
            },
            content = { Text("转发") },
        )
    }

    private fun onShareClick(
        scope: CoroutineScope,
        state: MutableState<Pair<HomePosterActionPayload, String>?>,
        context: Context,
        payload: HomePosterActionPayload,
        fullCopyText: String,
        coachInfo: HomePosterCoachInfo,
    ) {
        // Cleared synchronously before the coroutine starts, so observers of the pending share see
        // null at once, even while sharing is still in progress.
        state.value = null
        scope.launch {
            try {
                sharePersonalizedHomePoster(
                    context,
                    payload.poster.url,
                    payload.poster.id,
                    fullCopyText,
                    payload.qrCodeUrl,
                    coachInfo,
                )
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the coroutine instead of showing an
                // error toast.
                throw e
            } catch (t: Throwable) {
                // Shows the exception's message when it has one, otherwise a fixed fallback text.
                Toast.makeText(
                    context,
                    t.message ?: "海报转发失败",
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }
    }
}
