// State of the backend's replacement (see StubServer.kt): users, paid orders, issued SMS codes and
// tokens.
package cn.elrozo.coach.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.SecureRandom
import java.time.YearMonth

class StubState {
    private val random = SecureRandom()

    /** Reads seed/NAME.json from the class path. */
    fun seed(name: String): JsonObject {
        val stream = StubState::class.java.getResourceAsStream("/seed/$name.json")
            ?: error("seed/$name.json missing")
        return stream.reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
    }

    private val auth = seed("auth")
    val users: JsonArray = auth.getAsJsonArray("users")

    /** WeChat authorization codes and the openid that WeChat would answer for each. */
    val wechatGrants: JsonObject = auth.getAsJsonObject("wechat_grants")

    /** Seconds an access token lives. */
    var tokenLifetimeSeconds: Long = auth.get("token_lifetime_seconds").asLong

    /**
     * Paid orders as (user id, month paid), seeded by seed/phonegps.json; none is last month's, so
     * a test that needs one adds it here.
     */
    val paidOrders = ArrayList<Pair<Int, YearMonth>>()

    val smsCodes = HashMap<String, String>()
    val accessTokens = HashMap<String, Pair<Int, Long>>()
    val refreshTokens = HashMap<String, Int>()

    fun newToken(): String = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    fun newSmsCode(): String = "%06d".format(random.nextInt(1_000_000))

    fun user(id: Int): JsonObject = users.map { it.asJsonObject }.first { it.get("id").asInt == id }

    fun userBy(field: String, value: String): JsonObject? =
        users.map { it.asJsonObject }.firstOrNull { it.get(field)?.takeUnless { v -> v.isJsonNull }?.asString == value }

    fun userForToken(token: String?): JsonObject {
        val (id, expiresAt) = accessTokens[token.orEmpty()] ?: throw StubError(401, "请先登录")
        if (System.currentTimeMillis() / 1000 >= expiresAt) throw StubError(401, "登录已过期")
        return user(id)
    }
}
