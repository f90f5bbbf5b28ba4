package cn.elrozo.coach.location

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Saved CORS accounts and the selected one, kept in private SharedPreferences as a JSON list in
 * saving order. Passwords are stored with the profile, since the caster needs them on every
 * connect.
 */
internal class CorsProfileStore(context: Context) {
    private val preferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    @Synchronized
    fun profiles(): List<CorsProfile> {
        val array = JSONArray(preferences.getString(KEY_PROFILES, null) ?: "[]")
        return (0 until array.length()).map { index -> array.getJSONObject(index).toProfile() }
    }

    /**
     * The stored selection, or null when nothing is selected or the selected profile is gone.
     */
    @Synchronized
    fun selectedProfile(): CorsProfile? {
        val id = selectedProfileId() ?: return null
        return profiles().firstOrNull { it.id == id }
    }

    @Synchronized
    fun selectedProfileId(): String? = preferences.getString(KEY_SELECTED_ID, null)

    /**
     * A profile with a known id replaces the stored one in place; a new id is appended.
     */
    @Synchronized
    fun save(profile: CorsProfile, select: Boolean = true): CorsProfile {
        val current = profiles()
        val updated = if (current.any { it.id == profile.id }) {
            current.map { if (it.id == profile.id) profile else it }
        } else {
            current + profile
        }
        val editor = preferences.edit().putString(KEY_PROFILES, updated.toJson())
        if (select) editor.putString(KEY_SELECTED_ID, profile.id)
        editor.apply()
        return profile
    }

    @Synchronized
    fun select(profileId: String) {
        preferences.edit().putString(KEY_SELECTED_ID, profileId).apply()
    }

    /**
     * Deleting the selected profile moves the selection to the first remaining one, or clears it.
     */
    @Synchronized
    fun delete(profileId: String): Boolean {
        val current = profiles()
        val remaining = current.filterNot { it.id == profileId }
        if (remaining.size == current.size) return false
        val editor = preferences.edit().putString(KEY_PROFILES, remaining.toJson())
        if (selectedProfileId() == profileId) {
            editor.putString(KEY_SELECTED_ID, remaining.firstOrNull()?.id)
        }
        editor.apply()
        return true
    }

    private fun List<CorsProfile>.toJson(): String =
        JSONArray().also { array ->
            forEach { profile ->
                array.put(
                    JSONObject()
                        .put("id", profile.id)
                        .put("name", profile.name)
                        .put("host", profile.host)
                        .put("port", profile.port)
                        .put("mountpoint", profile.mountpoint)
                        .put("username", profile.username)
                        .put("password", profile.password)
                        .put("useTls", profile.useTls)
                        .put("sendGga", profile.sendGga)
                )
            }
        }.toString()

    private fun JSONObject.toProfile(): CorsProfile =
        CorsProfile(
            id = getString("id"),
            name = getString("name"),
            host = getString("host"),
            port = getInt("port"),
            mountpoint = getString("mountpoint"),
            username = optString("username"),
            password = optString("password"),
            useTls = optBoolean("useTls", false),
            sendGga = optBoolean("sendGga", true),
        )

    private companion object {
        const val PREFERENCES_NAME = "coach_cors_profiles"
        const val KEY_PROFILES = "profiles"
        const val KEY_SELECTED_ID = "selected_id"
    }
}
