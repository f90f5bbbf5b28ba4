/*
 * Turns the recruit API's raw JSON payloads into typed results. Each call unwraps the envelope
 * with requireData and demands a JSON object. Fields are then read through lenient helpers that
 * substitute empty strings, empty arrays or the list size for missing or mistyped values.
 * Malformed payloads and refused phone lookups surface as ApiException with code 200.
 */
package cn.elrozo.coach.data.recruit

import cn.elrozo.coach.data.network.ApiException

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class RecruitRepository(private val recruitApi: RecruitApi) {
    suspend fun loadRecruit(
        page: Int,
        pageSize: Int,
        latitude: Double,
        longitude: Double
    ): RecruitSnapshot {
        // Coordinates are sent as Double.toString text, so 23.1 becomes "23.1".
        val root = recruitApi.getRecruitList(
            page,
            pageSize,
            latitude.toString(),
            longitude.toString()
        ).requireData().payloadObject("招生线索数据格式错误")
        val list = root.array("list")
        return RecruitSnapshot(
            count = root.countOrSize("count", list),
            items = list.mapObjects { item ->
                RecruitLead(
                    id = item.string("id"),
                    name = item.string("name"),
                    avatarUrl = item.string("head_portrait"),
                    driverType = item.string("driver_type"),
                    address = item.string("address")
                )
            }
        )
    }

    suspend fun loadRecruitPhone(id: String): String {
        val root = recruitApi.getPhone(id).requireData().payloadObject("招生手机号数据格式错误")
        // A status of "-1" means the lookup was refused, and the server's msg is reported unless
        // it is blank.
        if (root.string("status") == "-1") throw ApiException(200, root.string("msg").ifBlank { "暂时无法查看该手机号" })
        // Tries phone, then mobile, then tel, and throws only when all three are blank or absent.
        return root.string("phone").ifBlank { root.string("mobile") }
            .ifBlank { root.string("tel") }
            .ifBlank { throw ApiException(200, "招生手机号数据格式错误") }
    }

    private fun JsonElement.payloadObject(message: String): JsonObject =
        takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiException(200, message)

    private fun JsonObject.array(name: String): JsonArray =
        get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

    // Falls back to the list size when the count is missing or not a number
    private fun JsonObject.countOrSize(name: String, list: JsonArray): Int =
        get(name)?.takeIf { it.isJsonPrimitive }
            ?.let { element -> runCatching { element.asInt }.getOrDefault(list.size()) }
            ?: list.size()

    /**
     * Non-object elements are skipped, so a three-entry list with one null yields two leads.
     */
    private fun <T : Any> JsonArray.mapObjects(transform: (JsonObject) -> T): List<T> =
        mapNotNull { element -> element.takeIf { it.isJsonObject }?.asJsonObject?.let(transform) }

    /**
     * JSON null and nested objects or arrays read as an empty string.
     */
    private fun JsonObject.string(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
}
