/*
 * Fetches paged student and signup lists through StudentApi and turns each loosely typed JSON
 * payload into a StudentPage or SignupPage. Each load calls the API, unwraps the payload with
 * requireData, requires it to be a JSON object, and then reads fields through private Gson
 * helpers. Those helpers turn missing or wrongly typed values into empty strings, empty arrays or
 * the list size, so they throw only when the payload is not an object.
 */
package cn.elrozo.coach.data.student

import cn.elrozo.coach.data.network.ApiException

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class StudentRepository(
    private val studentApi: StudentApi,
) {
    suspend fun loadStudents(type: String, page: Int = 1, num: Int = 10): StudentPage {
        val data = studentApi.getStuList(type = type, page = page, num = num)
            .requireData().asObject("学员列表数据格式错误")
        // A missing or non-array "data" field yields an empty list, so the page has zero items.
        val items = data.array("data")
        // The total prefers the server's count. coachId is the first entry's uid, or empty when
        // the list is empty or that entry is not an object.
        return StudentPage(
            total = data.countOrSize("count", items),
            coachId = items.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject?.string("uid").orEmpty(),
            items = items.objects().map { item ->
                StudentListItem(
                    memberId = item.string("member_id"),
                    nickname = item.string("nickname"),
                    avatarUrl = item.string("head_portrait"),
                    createdAt = item.string("created_at"),
                    status = item.string("status"),
                )
            },
        )
    }

    suspend fun loadSignups(page: Int = 1, num: Int = 10): SignupPage {
        val data = studentApi.getBmList(page = page, num = num)
            .requireData().asObject("报名列表数据格式错误")
        val items = data.array("list")
        return SignupPage(
            total = data.countOrSize("count", items),
            items = items.objects().map { item ->
                SignupListItem(
                    studentName = item.string("stu_name"),
                    driverType = item.string("driver_type"),
                    address = item.string("address"),
                    message = item.string("msg"),
                    nickname = item.string("nickname"),
                    createdAt = item.string("created_at"),
                    avatarUrl = item.string("head_portrait"),
                )

            },
        )
    }

    private fun JsonElement.asObject(message: String): JsonObject =
        takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiException(200, message)

    private fun JsonObject.array(name: String): JsonArray = get(name)
        ?.takeIf { it.isJsonArray }
        ?.asJsonArray
        ?: JsonArray()

    /**
     * With 10 items, a count of "25" gives 25. An absent count, an array count, or an unparseable
     * one such as "n/a" gives 10.
     */
    private fun JsonObject.countOrSize(name: String, fallback: JsonArray): Int =
        get(name)?.takeIf { it.isJsonPrimitive }?.let { value ->
            runCatching { value.asInt }.getOrDefault(fallback.size())
        } ?: fallback.size()

    /**
     * Numbers and booleans come back as their text. Objects, arrays, JSON null and absent keys
     * become empty.
     */
    private fun JsonObject.string(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    /**
     * Non-object entries are dropped silently, so the mapped list can be shorter than both the
     * array and count.
     */
    private fun JsonArray.objects(): List<JsonObject> = mapNotNull {
        it.takeIf { item -> item.isJsonObject }?.asJsonObject
    }
}
