// Phone-GPS route collection endpoints of the backend's replacement (km3-route/list, detail,
// voice-templates, submit, delete, track-access): each coach's published routes kept in memory,
// the voice templates from seed/phonegps.json, track access from StubState's paid orders. A
// submit is accepted only when its body is RFC 8785 canonical JSON whose SHA-256 is the one sent,
// and its expected_version is the version stored; every accepted submit is the next version.
package cn.elrozo.coach.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.time.YearMonth
import org.erdtman.jcs.JsonCanonicalizer
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Mutable state of these endpoints, seeded from seed/phonegps.json. */
private class PhoneGpsStub(seed: JsonObject) {
    val templates: JsonObject = seed.getAsJsonObject("voice_templates")
    val routes = ArrayList<JsonObject>()
    var nextId = seed.get("first_route_id").asLong

    fun owned(call: StubCall): List<JsonObject> {
        val userId = call.user().get("id").asInt
        return routes.filter { it.get("owner_id").asInt == userId }
    }

    fun route(call: StubCall, id: Long): JsonObject =
        owned(call).firstOrNull { it.get("id").asLong == id } ?: throw StubError(404, "线路不存在", httpStatus = 404)

    fun summary(route: JsonObject): JsonObject = route.deepCopy().apply {
        remove("owner_id")
        remove("body_json")
        val body = JsonParser.parseString(route.get("body_json").asString).asJsonObject
        val track = body.getAsJsonArray("track_path").map { it.asJsonObject }
        val steps = body.getAsJsonArray("route_steps").map { it.asJsonObject }
        addProperty("distance_m", track.zipWithNext().sumOf { (a, b) -> meters(a, b) })
        addProperty("point_count", track.size)
        addProperty("marker_count", steps.count { it.has("location") })
        addProperty("project_count", steps.mapNotNull { it.get("project_id")?.asString }.distinct().size)
    }

    fun detail(route: JsonObject): JsonObject = route.deepCopy().apply { remove("owner_id") }

    private fun meters(a: JsonObject, b: JsonObject): Double {
        val phi1 = Math.toRadians(a.get("latitude").asDouble)
        val phi2 = Math.toRadians(b.get("latitude").asDouble)
        val dLambda = Math.toRadians(b.get("longitude").asDouble - a.get("longitude").asDouble)
        val h = sin((phi2 - phi1) / 2).let { it * it } + cos(phi1) * cos(phi2) * sin(dLambda / 2).let { it * it }
        return 6_371_008.8 * 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }
}

private fun sha256Hex(text: String): String =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

fun StubServer.registerPhoneGps() {
    val seed = state.seed("phonegps")
    val gps = PhoneGpsStub(seed)
    // Seeded orders give their month as months before the current one.
    seed.getAsJsonArray("orders").map { it.asJsonObject }
        .forEach { state.paidOrders += it.get("user_id").asInt to YearMonth.now().minusMonths(it.get("months_ago").asLong) }

    route("/v2/km3-route/list") { call ->
        call.user()
        if (call.param("product_line") != "phone_gps") throw StubError(400, "不支持的产品线")
        val status = call.param("status")?.takeIf { it.isNotBlank() }
        val fieldId = call.param("field_id")?.toLongOrNull()
        val all = gps.owned(call)
            .filter { status == null || it.get("status").asString == status }
            .filter { fieldId == null || it.get("field_id").asLong == fieldId }
            .sortedByDescending { it.get("updated_at").asLong }
        val size = call.int("page_size", 50).coerceIn(1, 100)
        val page = call.int("page", 1).coerceAtLeast(1)
        mapOf("items" to all.drop((page - 1) * size).take(size).map(gps::summary), "total" to all.size, "page" to page)
    }

    route("/v2/km3-route/detail") { call ->
        gps.detail(gps.route(call, call.require("id").toLong()))
    }

    route("/v2/km3-route/voice-templates") { call ->
        call.user()
        if (call.param("product_line") != "phone_gps") throw StubError(400, "不支持的产品线")
        gps.templates
    }

    route("/v2/km3-route/submit") { call ->
        val user = call.user()
        val bodyJson = call.require("body_json")
        val sha256 = call.require("sha256")
        val canonical = runCatching { JsonCanonicalizer(bodyJson).encodedString }.getOrNull()
        if (canonical != bodyJson) throw StubError(422, "线路正文不是规范化 JSON")
        if (sha256Hex(bodyJson) != sha256) throw StubError(422, "线路正文 SHA-256 不匹配")
        val body = JsonParser.parseString(bodyJson).asJsonObject
        val routeUuid = call.require("route_uuid")
        if (body.get("route_uuid")?.asString != routeUuid ||
            body.get("field_id")?.asLong != call.require("field_id").toLong() ||
            body.get("name")?.asString != call.require("name") ||
            body.get("schema_kind")?.asString != call.param("schema_kind") ||
            body.get("schema_version")?.asInt != call.int("schema_version", 0) ||
            body.get("product_line")?.asString != call.param("product_line") ||
            body.get("coord_sys")?.asString != call.param("coord_sys")
        ) throw StubError(422, "线路摘要与正文不一致")
        val existing = gps.routes.firstOrNull { it.get("route_uuid").asString == routeUuid }
        if (existing != null && existing.get("owner_id").asInt != user.get("id").asInt) throw StubError(403, "无权修改该线路")
        val storedVersion = existing?.get("version")?.asInt ?: 0
        if (call.int("expected_version", -1) != storedVersion) throw StubError(409, "线路已被修改，请刷新后重试")
        val route = existing ?: JsonObject().also {
            it.addProperty("id", gps.nextId++)
            it.addProperty("owner_id", user.get("id").asInt)
            it.addProperty("route_uuid", routeUuid)
            it.addProperty("use_count", 0)
            gps.routes += it
        }
        listOf("field_id", "name", "product_line", "schema_kind", "schema_version", "coord_sys").forEach { key ->
            route.add(key, body.get(key))
        }
        route.addProperty("status", "published")
        route.addProperty("version", storedVersion + 1)
        route.addProperty("sha256", sha256)
        route.addProperty("body_json", bodyJson)
        route.addProperty("exam_ready", true)
        route.addProperty("updated_at", System.currentTimeMillis())
        mapOf(
            "id" to route.get("id").asLong, "route_uuid" to routeUuid, "version" to route.get("version").asInt,
            "status" to "published", "sha256" to sha256, "updated_at" to route.get("updated_at").asLong,
        )
    }

    route("/v2/km3-route/delete") { call ->
        val route = gps.route(call, call.require("id").toLong())
        if (route.get("route_uuid").asString != call.require("route_uuid")) throw StubError(422, "线路 UUID 不一致")
        if (route.get("version").asInt != call.int("expected_version", -1)) throw StubError(409, "线路已被修改，请刷新后重试")
        gps.routes.remove(route)
        mapOf("id" to route.get("id").asLong, "route_uuid" to route.get("route_uuid").asString, "deleted" to true)
    }

    route("/v2/km3-route/track-access") { call ->
        val userId = call.user().get("id").asInt
        val lastMonth = YearMonth.now().minusMonths(1)
        val allowed = (userId to lastMonth) in state.paidOrders
        mapOf("allowed" to allowed, "period_type" to "previous_calendar_month", "stat_month" to lastMonth.toString())
    }
}
