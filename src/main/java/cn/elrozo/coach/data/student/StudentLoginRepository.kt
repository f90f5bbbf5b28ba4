/*
 * Fetches a member's login statistics through StudentLoginApi and maps the JSON payload into
 * StudentLoginStats. The payload and its stu_info member must both be JSON objects, or
 * ApiException with code 200 is thrown. The list member is optional, and items in it that are not
 * objects are dropped. Field reads are lenient and turn absent or non-primitive values into empty
 * strings.
 */
package cn.elrozo.coach.data.student

import cn.elrozo.coach.data.network.ApiException

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class StudentLoginRepository(
    private val studentLoginApi: StudentLoginApi,
) {
    suspend fun loadStudentLoginStats(memberId: String): StudentLoginStats {
        val data = studentLoginApi.getLoginNum(memberId).requireData().payloadObject("学员登录情况数据格式错误")
        return StudentLoginStats(
            info = data.requiredObject("stu_info").toInfo(),
            records = data.array("list").mapNotNull { item ->
                (item as? JsonObject)?.toRecord()
            },
        )
    }

    private fun JsonElement.payloadObject(message: String): JsonObject {
        return if (isJsonObject) {
            asJsonObject
        } else {
            throw ApiException(200, message)
        }
    }

    private fun JsonObject.requiredObject(name: String): JsonObject {
        val value = get(name)
        return if (value != null && value.isJsonObject) value.asJsonObject else throw ApiException(200, "学员登录情况数据格式错误")
    }

    private fun JsonObject.array(name: String): JsonArray {
        val value = get(name)
        return if (value != null && value.isJsonArray) value.asJsonArray else JsonArray()
    }

    private fun JsonObject.toInfo(): StudentLoginInfo {
        return StudentLoginInfo(
            nickname = string("nickname"),
            headPortrait = string("head_portrait"),
            createdAt = string("created_at"),
        )
    }

    private fun JsonObject.toRecord(): StudentLoginRecord {
        return StudentLoginRecord(
            typeName = string("type_name"),
            km = string("km"),
            scores = string("scores"),
            span = string("span"),
            createdAt = string("created_at"),
        )
    }

    private fun JsonObject.string(name: String): String {
        val value = get(name)
        // JsonNull is not a primitive, so null fields also give an empty string; a numeric 90
        // comes back as the text "90".
        return if (value != null && value.isJsonPrimitive) value.asString else ""
    }
}
