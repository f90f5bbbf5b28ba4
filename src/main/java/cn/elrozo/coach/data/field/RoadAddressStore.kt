/*
 * Restores and saves per-account road address selections for km 2 and km 3 in a Preferences
 * DataStore, keyed by a hash of the owner id. restore builds defaults from the session's user JSON
 * and picks the stored, legacy or default selection for each km. It then writes the result back,
 * records the active owner and marks the legacy migration as done, all in one edit. save must
 * follow a restore for the same owner, because it checks the active owner id that restore wrote.
 */
package cn.elrozo.coach.data.field

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import cn.elrozo.coach.data.session.AuthSession
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest

/**
 * The preferencesDataStore delegate yields one DataStore per Context for this file name, so every
 * store built from a Context shares it.
 */
internal val Context.roadAddressDataStore by preferencesDataStore(name = "coach_road_address_state")

// Uses the stored selection, else the non-empty legacy one, else the session default;
// the default still wins when the chosen selection has no field but the default has one.
internal fun preferredRoadAddress(
    stored: RoadAddressSelection,
    legacy: RoadAddressSelection?,
    selection: RoadAddressSelection,
): RoadAddressSelection {
    val candidate = stored.takeIf { !it.isEmpty }
        ?: legacy?.takeIf { !it.isEmpty }
        ?: return selection
    return if (candidate.field != null || selection.field == null) candidate else selection
}

class RoadAddressStore(
    private val dataStore: DataStore<Preferences>,
    private val legacySelections: () -> PersistedRoadAddresses? = { null },
) {
    // Wires in the app's DataStore and the legacy SharedPreferences reader; the primary
    // constructor lets both be supplied directly.
    constructor(context: Context) : this(
        dataStore = context.roadAddressDataStore,
        legacySelections = { legacyRoadAddresses(context) },
    )

    suspend fun restore(session: AuthSession): PersistedRoadAddresses {
        val defaults = roadAddressDefaults(session)
        lateinit var restored: PersistedRoadAddresses
        // edit runs the block as one atomic read-modify-write and returns only after it finishes,
        // so restored is assigned before it is returned.
        dataStore.edit { values ->
            // Legacy shared preferences are only consulted until the first migration.
            val legacy = if (values[MIGRATED] == true) null else legacySelections()
            val km2 = preferredRoadAddress(
                stored = readSelection(values, defaults.ownerId, 2),
                legacy = legacy?.km2,
                selection = defaults.km2,
            )
            val km3 = preferredRoadAddress(
                stored = readSelection(values, defaults.ownerId, 3),
                legacy = legacy?.km3,
                selection = defaults.km3,
            )
            restored = PersistedRoadAddresses(defaults.ownerId, km2, km3)
            // Saving which owner was restored last is what lets save reject writes made after an
            // account switch.
            values[ACTIVE_OWNER_ID] = restored.ownerId
            values[MIGRATED] = true
            // The chosen selections are written back even when they came from legacy or defaults,
            // so the next restore finds them as stored values.
            writeSelection(values, restored.ownerId, 2, km2)
            writeSelection(values, restored.ownerId, 3, km3)
        }
        return restored
    }

    suspend fun save(ownerId: String, km: Int, selection: RoadAddressSelection) {
        dataStore.edit { values ->
            check(values[ACTIVE_OWNER_ID] == ownerId) { "登录账号已变化，请重新选择考场" }
            writeSelection(values, ownerId, km, selection)
        }
    }

    private fun readSelection(
        values: Preferences,
        ownerId: String,
        km: Int,
    ): RoadAddressSelection {
        val json = values[selectionKey(ownerId, km)] ?: return RoadAddressSelection()
        // Gson returns null for empty or JSON-null text, and checkNotNull turns that into an
        // IllegalStateException.
        return checkNotNull(GSON.fromJson(json, RoadAddressSelection::class.java)) { "地区状态数据格式错误" }
    }

    private fun writeSelection(
        values: MutablePreferences,
        ownerId: String,
        km: Int,
        selection: RoadAddressSelection,
    ) {
        values[selectionKey(ownerId, km)] = GSON.toJson(selection)
    }

    private companion object {
        val ACTIVE_OWNER_ID = stringPreferencesKey("active_owner_id")
        val MIGRATED = booleanPreferencesKey("legacy_migrated")
        val GSON = Gson()

        fun selectionKey(
            ownerId: String,
            km: Int,
        ): Preferences.Key<String> {
            // Any km other than 2 or 3 throws IllegalArgumentException before a key is built.
            require(km == 2 || km == 3) { "不支持的科目：$km" }
            // The hash keeps each owner's entries apart; for example owner "user:42" and km 3 give
            // "owner_<16 hex chars>_km3_selection".
            return stringPreferencesKey("owner_${shortSha256(ownerId)}_km${km}_selection")
        }
    }
}

fun roadAddressDefaults(session: AuthSession): PersistedRoadAddresses {
    // Blank or non-object user JSON falls back to an empty object, so every field lookup yields ""
    // and the selections have no items.
    val user = session.userJson.takeIf(String::isNotBlank)
        ?.let(JsonParser::parseString)
        ?.takeIf { it.isJsonObject }
        ?.asJsonObject
        ?: JsonObject()
    return PersistedRoadAddresses(
        ownerId = roadAddressOwnerId(session, user),
        km2 = selection(user, "km2_"),
        km3 = selection(user, ""),
    )
}

private fun roadAddressOwnerId(session: AuthSession, user: JsonObject): String {
    // The first non-blank field in this order wins; with member_id blank and id "42" the owner is
    // "user:42".
    for (name in listOf("member_id", "id", "uid", "coach_id", "phone")) {
        val value = user.string(name)
        if (value.isNotBlank()) return "user:$value"
    }
    return "token:${shortSha256(session.accessToken)}"
}

/**
 * Keeps the first 8 digest bytes and formats each as two lowercase hex digits, giving 16
 * characters.
 */
internal fun shortSha256(value: String): String = MessageDigest.getInstance("SHA-256")
    .digest(value.toByteArray(Charsets.UTF_8))
    .take(8)
    .joinToString(separator = "") { "%02x".format(it) }

private fun selection(user: JsonObject, prefix: String): RoadAddressSelection = RoadAddressSelection(
    province = addressItem(
        user.string("${prefix}provinces"),
        user.string("${prefix}provincesName").ifBlank { user.string("${prefix}provinceName") },
    ),
    city = addressItem(
        user.string("${prefix}city"),
        user.string("${prefix}cityName"),
    ),
    field = addressItem(
        user.string("${prefix}field"),
        user.string("${prefix}fieldName"),
        nameAsTag = true,
    ),
)

/**
 * Missing, null, object and array values all read as "", and numeric primitives come back as their
 * text.
 */
private fun JsonObject.string(name: String): String = get(name)
    ?.takeIf { it.isJsonPrimitive }
    ?.asString
    .orEmpty()

private fun addressItem(
    id: String,
    name: String,
    nameAsTag: Boolean = false,
): AddressItem? {
    // A blank id drops the item even when a name is present.
    if (id.isBlank()) return null
    return AddressItem(
        id = id,
        title = name,
        tag = name.takeIf { nameAsTag }.orEmpty(),
    )
}

internal fun legacyRoadAddresses(context: Context): PersistedRoadAddresses? {
    val preferences = context.getSharedPreferences("coach_road_address", Context.MODE_PRIVATE)
    val km2 = legacySelection(preferences, "km2")
    val km3 = legacySelection(preferences, "km3")
    // Returning null when both are empty lets restore fall straight through to stored or default
    // selections; the empty ownerId is never read there.
    if (km2.isEmpty && km3.isEmpty) return null
    return PersistedRoadAddresses(ownerId = "", km2 = km2, km3 = km3)
}

/**
 * Keys follow "<prefix>_province_id" and similar, for example "km3_field_name".
 */
private fun legacySelection(
    preferences: SharedPreferences,
    prefix: String,
): RoadAddressSelection = RoadAddressSelection(
    province = addressItem(
        preferences.getString("${prefix}_province_id", "").orEmpty(),
        preferences.getString("${prefix}_province_name", "").orEmpty(),
    ),
    city = addressItem(
        preferences.getString("${prefix}_city_id", "").orEmpty(),
        preferences.getString("${prefix}_city_name", "").orEmpty(),
    ),
    field = addressItem(
        preferences.getString("${prefix}_field_id", "").orEmpty(),
        preferences.getString("${prefix}_field_name", "").orEmpty(),
        nameAsTag = true,
    ),
)
