/*
 * Stores each user's home feature ids as one comma-joined string in private SharedPreferences.
 * load and save both derive the preference key from the session, so a saved list is only read back
 * under the same user identity. save validates the list and then writes synchronously on the IO
 * dispatcher.
 */
package cn.elrozo.coach.data.home

import android.content.Context
import android.content.SharedPreferences
import cn.elrozo.coach.data.session.AuthSession
import com.google.gson.JsonParser
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HomeMenuStore(context: Context) {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun load(session: AuthSession): List<String> {
        // Blank segments are dropped, and a missing entry gives an empty list; load does not
        // enforce the count that save requires.
        val saved = preferences.getString(storageKey(session), null)
            ?.split(FEATURE_SEPARATOR)
            ?.filter { it.isNotBlank() }
        return saved.orEmpty()
    }

    suspend fun save(session: AuthSession, featureIds: List<String>) {
        // Only exactly seven distinct ids are accepted; otherwise require throws
        // IllegalArgumentException before anything is written.
        require(featureIds.size == HOME_FEATURE_COUNT)
        require(featureIds.distinct().size == HOME_FEATURE_COUNT)
        withContext(Dispatchers.IO) {
            // commit returns false when the write fails, and check turns that into
            // IllegalStateException.
            check(
                preferences.edit()
                    .putString(storageKey(session), featureIds.joinToString(FEATURE_SEPARATOR))
                    .commit(),
            ) { "首页功能保存失败" }
        }
    }

    // Keys the saved menu by a hashed user id, falling back to the access token.
    private fun storageKey(session: AuthSession): String {
        // JSON that cannot be parsed or is not an object yields null here, which falls back to the
        // token.
        val owner = runCatching {
            JsonParser.parseString(session.userJson).asJsonObject
        }.getOrNull()?.let { user ->
            listOf("member_id", "id", "uid", "coach_id", "phone")
                .firstNotNullOfOrNull { key ->
                    user.get(key)
                        ?.takeIf { it.isJsonPrimitive }
                        ?.asString
                        ?.takeIf { it.isNotBlank() }
                }
        }
        // The user: and token: prefixes keep an id and a token with the same text from hashing to
        // the same key.
        val ownerIdentity = owner?.let { "user:$it" } ?: "token:${session.accessToken}"
        return "owner_${shortSha256(ownerIdentity)}_feature_ids"
    }

    /**
     * Keeps the first 8 digest bytes and formats each as two lowercase hex digits, giving 16
     * characters.
     */
    private fun shortSha256(value: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .take(8)
            .joinToString("") { byte -> "%02x".format(byte) }

    private companion object {
        const val PREFERENCES_NAME = "coach_home_menu"
        const val FEATURE_SEPARATOR = ","
        const val HOME_FEATURE_COUNT = 7
    }
}
