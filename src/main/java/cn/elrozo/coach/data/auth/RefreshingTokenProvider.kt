/*
 * Returns the current access token from the session store, refreshing it through the injected
 * refresh function once it is within sixty seconds of expiry. Calls are serialized on a private
 * lock and block the calling thread. If a session lacks refresh data, or a refresh fails with code
 * 401, the stored session is cleared before the error propagates.
 */
package cn.elrozo.coach.data.auth

import cn.elrozo.coach.data.network.ApiException
import cn.elrozo.coach.data.session.AuthSession
import cn.elrozo.coach.data.session.SessionStore
import kotlinx.coroutines.runBlocking

class RefreshingTokenProvider(
    private val sessionStore: SessionStore,
    private val refresh: suspend (AuthSession) -> AuthSession,
    private val nowEpochSeconds: () -> Long = { System.currentTimeMillis() / 1000L },
) {
    fun invalidateSession() {
        runBlocking { sessionStore.clear() }
    }

    fun accessToken(): String? = synchronized(lock) {
        runBlocking {
            val session = sessionStore.current() ?: return@runBlocking null
            val expiresAt = session.expiresAtEpochSeconds
            // A non-positive expiry means the token never expires.
            val needsRefresh = expiresAt > 0L && expiresAt - nowEpochSeconds() <= REFRESH_AHEAD_SECONDS
            if (!needsRefresh) return@runBlocking session.accessToken

            if (session.refreshToken.isBlank() || session.group.isBlank()) {
                sessionStore.clear()
                throw ApiException(401, "登录已失效，请重新登录")
            }
            try {
                refresh(session).accessToken
            } catch (error: ApiException) {
                // Other error codes leave the stored session in place.
                if (error.code == 401) sessionStore.clear()
                throw error
            }
        }
    }

    private companion object {
        const val REFRESH_AHEAD_SECONDS = 60L
    }

    private val lock = Any()
}
