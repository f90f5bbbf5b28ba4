/*
 * Stores the pending WeChat authorization state in private shared preferences and passes
 * authorization results to listeners through a buffered channel exposed as a flow. The sender
 * creates a state before it sends the request. The callback side checks that state with
 * consumePendingState, which removes it on a match, and then publishes the result to whoever
 * collects results.
 */
package cn.elrozo.coach.auth

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

object WechatAuthCallbackStore {
    private const val PreferencesName = "wechat_auth"
    private const val PendingStateKey = "pending_state"

    /**
     * Buffered so publish can queue results while nothing is collecting; receiveAsFlow gives each
     * result to only one collector.
     */
    private val resultChannel = Channel<WechatAuthResult>(Channel.BUFFERED)
    val results: Flow<WechatAuthResult> = resultChannel.receiveAsFlow()

    fun createPendingState(context: Context): String {
        val state = UUID.randomUUID().toString()
        preferences(context)
            .edit()
            .putString(PendingStateKey, state)
            .apply()
        return state
    }

    fun consumePendingState(context: Context, state: String?): Boolean {
        val preferences = preferences(context)
        val pendingState = preferences.getString(PendingStateKey, null)
        // A stored state that is missing or blank never matches, so a null incoming state is
        // rejected even when nothing is pending.
        if (pendingState.isNullOrBlank() || pendingState != state) {
            return false
        }
        preferences.edit().remove(PendingStateKey).apply()
        return true
    }

    fun clearPendingState(context: Context) {
        preferences(context)
            .edit()
            .remove(PendingStateKey)
            .apply()
    }

    fun publish(result: WechatAuthResult) {
        // trySend never suspends, and its outcome is ignored.
        resultChannel.trySend(result)
    }

    private fun preferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE)
}
