/*
 * Loads a city's school list through SchoolApi and turns the loose JSON payload into SchoolItem
 * values. The payload must be an array, or loading fails with an ApiException. Inside that array,
 * bad entries and fields are tolerated rather than fatal.
 */
package cn.elrozo.coach.data.user

import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class SchoolRepository(
    private val schoolApi: SchoolApi,
) {
    suspend fun loadSchools(cityId: String): List<SchoolItem> {
        val data = requiredArray(
            value = schoolApi.getSchoolList(cityId).requireData(),
            message = "驾校列表数据格式错误",
        )
        // Entries that are not objects, such as nulls or bare strings, are dropped instead of
        // failing the whole list.
        return data.mapNotNull { element ->
            if (element.isJsonObject) element.asJsonObject.toSchool() else null
        }
    }

    private fun requiredArray(value: JsonElement, message: String): JsonArray {
        return if (value.isJsonArray) value.asJsonArray else throw ApiException(code = 200, message = message)
    }

    private fun JsonObject.toSchool(): SchoolItem {
        return SchoolItem(
            id = string("id"),
            name = string("name"),
        )
    }

    private fun JsonObject.string(name: String): String {
        val value = get(name) ?: return ""
        // Numeric ids come back in string form through asString. Nested objects or arrays give an
        // empty string. An explicit JSON null is a JsonNull rather than a primitive, so it also
        // gives an empty string.
        return if (value.isJsonPrimitive) value.asString else ""
    }
}
