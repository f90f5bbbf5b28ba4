/*
 * Holds login tokens, expiry and raw user JSON, exposing a special-user flag parsed from that
 * JSON.
 */
package cn.elrozo.coach.data.session

import com.google.gson.JsonParser

data class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAtEpochSeconds: Long,
    val userJson: String,
    val group: String = "",
    val deviceId: String = "",
) {
    /**
     * True only when is_special is a primitive whose string form is "1", so numeric 1 counts too;
     * unparsable JSON, a non-object or a missing key gives false.
     */
    val isSpecialUser: Boolean
        get() = runCatching {
            JsonParser.parseString(userJson).asJsonObject.get("is_special")
        }.getOrNull()
            ?.takeIf { it.isJsonPrimitive }
            ?.asString == "1"
}
