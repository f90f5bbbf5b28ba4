// Road plans (road-plan/*), the exam-project dictionary (lky/items) and the province / city / exam
// field pickers (provinces/side*) of the backend's replacement. Plans are kept per user; every
// write checks the version the client holds and bumps it, so a stale version is refused.
package cn.elrozo.coach.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Code of the envelope that refuses a write made against an older version. */
const val ROAD_PLAN_VERSION_CONFLICT = 409

private class RoadPlans(seed: JsonObject) {
    val plans = seed.getAsJsonArray("plans").map { it.asJsonObject }.toMutableList()
    var nextId = (plans.maxOfOrNull { it.get("id").asLong } ?: 0L) + 1

    fun owned(user: JsonObject, id: Long): JsonObject =
        plans.firstOrNull { it.get("id").asLong == id && it.get("owner").asInt == user.get("id").asInt }
            ?: throw StubError(404, "线路不存在")

    fun requireVersion(plan: JsonObject, call: StubCall) {
        if (call.require("version").toInt() != plan.get("version").asInt) {
            throw StubError(ROAD_PLAN_VERSION_CONFLICT, "线路版本已变化，请刷新后重试")
        }
    }
}

fun StubServer.registerRoad() {
    val seed = state.seed("road")
    val roads = RoadPlans(seed)
    val provinces = seed.getAsJsonArray("provinces").map { it.asJsonObject }

    route("/v2/road-plan/list") { call ->
        val user = call.user()
        val subject = call.param("subject")?.toIntOrNull()
        val status = call.param("status")?.takeIf { it.isNotBlank() }
        roads.plans
            .filter { it.get("owner").asInt == user.get("id").asInt }
            .filter { subject == null || it.get("subject").asInt == subject }
            .filter { status == null || it.get("status").asString == status }
            .sortedByDescending { it.get("updated_at").asLong }
            .map { it.summary() }
    }
    route("/v2/road-plan/detail") { call ->
        roads.owned(call.user(), call.require("id").toLong()).detail()
    }
    route("/v2/road-plan/create") { call ->
        val user = call.user()
        val clientCreateId = call.require("client_create_id")
        // A retried create carries the same client id and gets the plan it already made.
        val plan = roads.plans.firstOrNull {
            it.get("owner").asInt == user.get("id").asInt && it.get("client_create_id").asString == clientCreateId
        } ?: JsonObject().apply {
            val subject = call.require("subject").toInt()
            if (subject != 2 && subject != 3) throw StubError(400, "科目无效")
            val now = System.currentTimeMillis() / 1000
            addProperty("id", roads.nextId++)
            addProperty("owner", user.get("id").asInt)
            addProperty("client_create_id", clientCreateId)
            addProperty("subject", subject)
            addProperty("field_id", call.require("field_id").toLong())
            addProperty("name", call.require("name"))
            addProperty("start_label", call.param("start_label").orEmpty())
            addProperty("status", "draft")
            addProperty("version", 1)
            add("features", JsonArray())
            addProperty("created_at", now)
            addProperty("updated_at", now)
            roads.plans += this
        }
        JsonObject().apply {
            add("id", plan.get("id"))
            add("version", plan.get("version"))
        }
    }
    route("/v2/road-plan/save") { call ->
        val plan = roads.owned(call.user(), call.require("id").toLong())
        roads.requireVersion(plan, call)
        if (plan.get("status").asString == "completed") throw StubError(400, "线路已完成，不能修改")
        plan.edit(call)
        call.param("display_origin_lat")?.let { plan.addProperty("display_origin_lat", it.toDouble()) }
        call.param("display_origin_lng")?.let { plan.addProperty("display_origin_lng", it.toDouble()) }
        plan.add("features", call.bodyObject?.get("features")?.takeIf { it.isJsonArray } ?: JsonArray())
        if (call.param("complete").toBoolean()) {
            plan.addProperty("status", "completed")
            plan.addProperty("completed_at", System.currentTimeMillis() / 1000)
        }
        plan.writeResult()
    }
    route("/v2/road-plan/edit") { call ->
        val plan = roads.owned(call.user(), call.require("id").toLong())
        roads.requireVersion(plan, call)
        plan.edit(call)
        plan.writeResult()
    }
    route("/v2/road-plan/delete") { call ->
        val plan = roads.owned(call.user(), call.require("id").toLong())
        roads.requireVersion(plan, call)
        roads.plans.remove(plan)
        JsonObject().apply { add("id", plan.get("id")) }
    }

    route("/v2/lky/items") { call ->
        call.user()
        val km = call.param("km")?.toIntOrNull()
        seed.getAsJsonArray("project_items").map { it.asJsonObject }
            .filter { km == null || it.get("km").asInt == km }
    }

    route("/provinces/side") { call ->
        val km = call.int("km", 3)
        val first = provinces.firstOrNull()
        val cities = first?.cities(km).orEmpty()
        JsonObject().apply {
            add("provs", JsonArray().apply { provinces.forEach { add(it.item()) } })
            add("citys", JsonArray().apply { cities.forEach { add(it.item()) } })
            add("fields", JsonArray().apply { cities.firstOrNull()?.fields(km)?.forEach { add(it) } })
        }
    }
    route("/provinces/side-citys") { call ->
        val province = provinces.firstOrNull { it.get("id").asString == call.require("pid") }
            ?: throw StubError(404, "省份不存在")
        province.cities(call.int("km", 3)).map { it.item() }
    }
    route("/provinces/side-fields") { call ->
        val cityId = call.require("city_id")
        val km = call.int("km", 3)
        val city = provinces.flatMap { it.cities(km) }.firstOrNull { it.get("id").asString == cityId }
            ?: throw StubError(404, "城市不存在")
        city.fields(km)
    }
}

private fun JsonObject.item() = JsonObject().apply {
    add("id", this@item.get("id"))
    add("title", this@item.get("title"))
}

/** Cities of this province that have an exam field for [km]. */
private fun JsonObject.cities(km: Int): List<JsonObject> =
    getAsJsonArray("cities").map { it.asJsonObject }.filter { it.fields(km).isNotEmpty() }

private fun JsonObject.fields(km: Int): List<JsonObject> =
    getAsJsonArray("fields").map { it.asJsonObject }.filter { field -> field.getAsJsonArray("km").any { it.asInt == km } }
        .map { field -> JsonObject().apply { add("id", field.get("id")); add("title", field.get("title")); add("tag", field.get("tag")) } }

private fun JsonObject.edit(call: StubCall) {
    addProperty("name", call.require("name"))
    addProperty("field_id", call.require("field_id").toLong())
    addProperty("start_label", call.param("start_label").orEmpty())
    addProperty("version", get("version").asInt + 1)
    addProperty("updated_at", System.currentTimeMillis() / 1000)
}

private fun JsonObject.features(): List<JsonObject> = getAsJsonArray("features").map { it.asJsonObject }

private fun JsonObject.points(): List<JsonObject> =
    get("points")?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject }.orEmpty()

/** The counts, distance and source modes the server works out from the stored features. */
private fun JsonObject.facts(): JsonObject {
    val features = features()
    val main = features.firstOrNull { it.get("type").asString == "group" }?.points().orEmpty()
    val sources = main.map { it.get("source").asString }.toSet()
    val rtk = main.filter { it.get("source").asString == "rtk" }
    val fixed = rtk.any { it.get("fix_type").asString == "FIX" }
    val degraded = rtk.any { it.get("fix_type").asString != "FIX" }
    return JsonObject().apply {
        addProperty("status", this@facts.get("status").asString)
        addProperty("source_mode", if (sources.isEmpty()) "none" else if (sources.size > 1) "mixed" else sources.single())
        addProperty("rtk_quality_mode", if (fixed && degraded) "mixed" else if (fixed) "fix" else if (degraded) "float" else "none")
        addProperty("distance_m", features.filter { it.get("type").asString == "group" }.sumOf { it.points().trackMeters() })
        main.firstOrNull()?.let { addProperty("start_lat", it.get("lat").asDouble); addProperty("start_lng", it.get("lng").asDouble) }
        addProperty("feature_count", features.size)
        addProperty("point_count", features.sumOf { it.points().size })
        addProperty("project_count", features.count { it.get("type").asString == "exam_project" })
    }
}

private fun List<JsonObject>.trackMeters(): Double = zipWithNext().sumOf { (a, b) ->
    if (a.get("segment").asInt != b.get("segment").asInt) return@sumOf 0.0
    val p1 = Math.toRadians(a.get("lat").asDouble)
    val p2 = Math.toRadians(b.get("lat").asDouble)
    val dl = Math.toRadians(b.get("lng").asDouble - a.get("lng").asDouble)
    val h = sin((p2 - p1) / 2).let { it * it } + cos(p1) * cos(p2) * sin(dl / 2).let { it * it }
    6_371_008.8 * 2 * asin(sqrt(h.coerceIn(0.0, 1.0)))
}

private val SUMMARY_KEYS = listOf(
    "id", "client_create_id", "subject", "field_id", "name", "start_label", "version", "created_at", "updated_at", "completed_at",
)

private fun JsonObject.summary(): JsonObject = facts().also { out ->
    SUMMARY_KEYS.forEach { key -> get(key)?.let { out.add(key, it) } }
}

private fun JsonObject.detail(): JsonObject = summary().also { out ->
    listOf("display_origin_lat", "display_origin_lng", "features").forEach { key -> get(key)?.let { out.add(key, it) } }
}

private fun JsonObject.writeResult(): JsonElement = facts().also { out ->
    out.add("id", get("id"))
    out.add("version", get("version"))
}
