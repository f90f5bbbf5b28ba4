/*
 * Fetches bound students through the API and turns the loose JSON payload into a deduplicated list
 * of BoundStudent values. The payload may be a bare array or an object whose data field is an
 * array; any other shape throws ApiException with code 200.
 */
package cn.elrozo.coach.data.student

import cn.elrozo.coach.data.network.ApiException

class BoundStudentRepository(
    private val api: BoundStudentApi
) : BoundStudentDataSource {

    override suspend fun load(): List<BoundStudent> {
        val data = api.list().requireData()
        val arrayData = when {
            data.isJsonArray -> data.asJsonArray
            data.isJsonObject -> {
                val obj = data.asJsonObject
                obj["data"]?.takeIf { it.isJsonArray }?.asJsonArray
            }
            else -> null
        } ?: throw ApiException(200, "绑定学员列表数据格式错误")

        // Non-object elements are skipped rather than failing the whole list; when ids repeat,
        // distinctBy keeps the first occurrence.
        return arrayData
            .mapNotNull { element ->
                val obj = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
                // Uses member_id and falls back to id when member_id is missing, non-primitive or
                // blank, so an element with neither is dropped.
                val id = obj["member_id"]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty().ifBlank {
                    obj["id"]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
                }
                if (id.isBlank()) return@mapNotNull null
                // A missing or blank nickname becomes the placeholder 学员, and a missing avatar
                // becomes an empty string.
                BoundStudent(
                    id = id,
                    nickname = obj["nickname"]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty().ifBlank { "学员" },
                    avatarUrl = obj["head_portrait"]?.takeIf { it.isJsonPrimitive }?.asString ?: ""
                )
            }
            .distinctBy { it.id }
    }
}
