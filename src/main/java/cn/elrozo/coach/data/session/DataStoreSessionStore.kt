/*
 * Keeps the signed-in session in the sessionDataStore preferences and exposes it as a flow. save
 * and clear each run a single DataStore edit, and every read passes through toSession, which
 * rebuilds an AuthSession or returns null. current and blockingAccessToken each take one snapshot
 * of that same flow.
 */
package cn.elrozo.coach.data.session

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.runBlocking

class DataStoreSessionStore(context: Context) : SessionStore {
    private val dataStore = context.sessionDataStore

    /**
     * An IOException while reading is treated as empty storage, so collectors get null; any other
     * error still fails the flow.
     */
    override val session: Flow<AuthSession?> = dataStore.data
        .catch { error ->
            if (error is IOException) {
                emit(emptyPreferences())
            } else {
                throw error
            }
        }
        .map { preferences -> toSession(preferences) }

    /**
     * Takes only the first emitted value, so it reads the current snapshot and then stops
     * collecting.
     */
    override suspend fun current(): AuthSession? = session.first()

    /**
     * Synchronous convenience for blocking callers. Must NOT be invoked from a
     * coroutine context (it blocks the calling thread until the session is read).
     * Returns null if there is no session or the token is blank.
     */
    @Throws(InterruptedException::class)
    override fun blockingAccessToken(): String? = runBlocking { current()?.accessToken?.takeIf { it.isNotBlank() } }

    override suspend fun save(session: AuthSession) {
        // All six keys are written in one edit, so readers never see a half-saved session.
        dataStore.edit { preferences ->
            preferences[ACCESS_TOKEN] = session.accessToken
            preferences[REFRESH_TOKEN] = session.refreshToken
            preferences[EXPIRES_AT] = session.expiresAtEpochSeconds
            preferences[USER_JSON] = session.userJson
            preferences[GROUP] = session.group
            preferences[DEVICE_ID] = session.deviceId
        }
    }

    override suspend fun clear() {
        // Removes every key in this store, not only the six session keys.
        dataStore.edit { preferences ->
            preferences.clear()
        }
    }

    private fun toSession(values: Preferences): AuthSession? {
        // A missing or blank token means no session: a token of three spaces yields null whatever
        // the other keys hold.
        val token = values[ACCESS_TOKEN]?.takeIf { it.isNotBlank() } ?: return null
        return AuthSession(
            accessToken = token,
            refreshToken = values[REFRESH_TOKEN].orEmpty(),
            expiresAtEpochSeconds = values[EXPIRES_AT] ?: 0L,
            userJson = values[USER_JSON].orEmpty(),
            group = values[GROUP].orEmpty(),
            deviceId = values[DEVICE_ID].orEmpty(),
        )
    }

    /**
     * These key names are the stored names, so changing one leaves values saved earlier unread.
     */
    private companion object {
        val ACCESS_TOKEN = stringPreferencesKey("access_token")
        val REFRESH_TOKEN = stringPreferencesKey("refresh_token")
        val EXPIRES_AT = longPreferencesKey("expires_at_epoch_seconds")
        val USER_JSON = stringPreferencesKey("user_json")
        val GROUP = stringPreferencesKey("group")
        val DEVICE_ID = stringPreferencesKey("device_id")
    }
}
