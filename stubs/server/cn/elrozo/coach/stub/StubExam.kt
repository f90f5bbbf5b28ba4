// The phone-GPS voice road exam's part of the backend's replacement (see StubServer.kt): each
// city's exam fields (km3-route/exam-directory), the exam-ready published routes of a field
// (exam-list), their pinned bodies (exam-detail) and route usage records (usage), all read from
// seed/exam.json and kept in memory (random lights and bound students are StubMain's). Route
// bodies are stored as published: the SHA-256 is the one recorded when the route was published,
// computed over the RFC 8785 form of its body.
package cn.elrozo.coach.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.security.MessageDigest
import org.erdtman.jcs.JsonCanonicalizer

private class ExamStubState(seed: JsonObject) {
    val cities: List<JsonObject> = seed.getAsJsonArray("cities").map { it.asJsonObject }
    val routes: List<JsonObject> = seed.getAsJsonArray("routes").map { it.asJsonObject }.onEach { route ->
        val body = JsonCanonicalizer(route.getAsJsonObject("body").toString()).encodedString
        route.addProperty("body_json", body)
        // A route keeps the hash recorded at publication; seeds without one are published now.
        if (!route.has("sha256")) route.addProperty("sha256", sha256(body))
    }

    /** Usage event id → route id, so a re-sent event is counted once. */
    val usage = LinkedHashMap<String, Long>()

    fun city(adcode: String?, name: String?): JsonObject =
        cities.firstOrNull { adcode.isNullOrBlank() || it.get("city_adcode").asString == adcode }
            ?: cities.firstOrNull { !name.isNullOrBlank() && it.get("city_name").asString == name }
            ?: throw StubError(404, "该城市暂无手机 GPS 路考考场")

    fun route(id: Long): JsonObject = routes.firstOrNull { it.get("id").asLong == id }
        ?: throw StubError(404, "线路不存在")

    fun useCount(route: JsonObject): Long = usage.values.count { it == route.get("id").asLong }.toLong()

    fun summary(route: JsonObject): JsonObject {
        val body = route.getAsJsonObject("body")
        val steps = body.getAsJsonArray("route_steps").map { it.asJsonObject }
        return JsonObject().apply {
            add("id", route.get("id"))
            add("route_uuid", body.get("route_uuid"))
            add("field_id", body.get("field_id"))
            add("name", body.get("name"))
            add("product_line", body.get("product_line"))
            add("schema_kind", body.get("schema_kind"))
            add("schema_version", body.get("schema_version"))
            add("coord_sys", body.get("coord_sys"))
            add("status", route.get("status"))
            add("version", route.get("version"))
            add("sha256", route.get("sha256"))
            addProperty("point_count", body.getAsJsonArray("track_path").size())
            addProperty("marker_count", steps.count { it.has("location") })
            addProperty("project_count", steps.mapNotNull { it.get("project_id")?.asString }.distinct().size)
            add("exam_ready", route.get("exam_ready"))
            addProperty("use_count", useCount(route))
            add("updated_at", route.get("updated_at"))
        }
    }

    fun detail(route: JsonObject): JsonObject = summary(route).apply { add("body_json", route.get("body_json")) }

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
}

fun StubServer.registerExam() {
    val exam = ExamStubState(state.seed("exam"))
    route("/v2/km3-route/exam-directory") { call ->
        call.user()
        val city = exam.city(call.param("city_adcode"), call.param("city_name"))
        val fields = city.getAsJsonArray("fields")
        JsonObject().apply {
            add("city_id", city.get("city_id"))
            add("city_adcode", city.get("city_adcode"))
            add("city_name", city.get("city_name"))
            addProperty("field_count", fields.size())
            add("fields", fields)
        }
    }
    route("/v2/km3-route/exam-list") { call ->
        call.user()
        val fieldId = call.require("field_id").toLong()
        JsonObject().apply {
            add("items", JsonArray().apply {
                exam.routes.filter {
                    it.getAsJsonObject("body").get("field_id").asLong == fieldId &&
                        it.get("status").asString == "published" && it.get("exam_ready").asBoolean
                }.forEach { add(exam.summary(it)) }
            })
        }
    }
    route("/v2/km3-route/exam-detail") { call ->
        call.user()
        exam.detail(exam.route(call.require("id").toLong()))
    }
    route("/v2/km3-route/usage") { call ->
        call.user()
        val eventId = call.require("usage_event_id")
        val route = exam.routes.firstOrNull { it.getAsJsonObject("body").get("route_uuid").asString == call.require("route_uuid") }
            ?: throw StubError(404, "线路不存在")
        if (call.require("route_version").toInt() != route.get("version").asInt ||
            call.require("route_sha256") != route.get("sha256").asString
        ) {
            throw StubError(409, "线路版本已变化")
        }
        exam.usage.putIfAbsent(eventId, route.get("id").asLong)
        JsonObject().apply {
            addProperty("usage_event_id", eventId)
            addProperty("accepted", true)
            addProperty("use_count", exam.useCount(route))
        }
    }
}
