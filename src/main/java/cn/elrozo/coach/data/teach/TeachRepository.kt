/*
 * Loads the teaching carousel from TeachApi and maps its k3 array into a TeachSnapshot of
 * TeachBanner entries. The payload is unwrapped with requireData, must be a JSON object, and may
 * carry its fields one level down under "data". The private helpers match the student
 * repository's, so absent or wrongly typed fields become empty strings or an empty list rather
 * than errors.
 */
package cn.elrozo.coach.data.teach

import cn.elrozo.coach.data.network.ApiException

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class TeachRepository(
    private val teachApi: TeachApi,
) {
    suspend fun loadTeach(): TeachSnapshot {
        val data = teachApi.getBanner2().requireData().asObject("教学轮播数据格式错误")
        // Only object entries of k3 become banners, and the logo field fills imageUrl.
        return TeachSnapshot(
            k3Banners = data.array("k3").objects().map { item ->
                TeachBanner(
                    title = item.string("title"),
                    imageUrl = item.string("logo"),
                    path = item.string("path"),
                    query = item.string("query"),
                )
            },
        )
    }

    // Unwraps a nested "data" object when present, otherwise uses the payload itself.
    private fun JsonElement.asObject(message: String): JsonObject {
        val root = takeIf { it.isJsonObject }?.asJsonObject ?: throw ApiException(200, message)
        // For example, {"data":{"k3":[…]}} reads k3 from inside, while {"k3":[…]} or a non-object
        // "data" keeps the root.
        return root.get("data")?.takeIf { it.isJsonObject }?.asJsonObject ?: root
    }

    private fun JsonObject.array(name: String): JsonArray = get(name)
        ?.takeIf { it.isJsonArray }
        ?.asJsonArray
        ?: JsonArray()

    private fun JsonObject.string(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    private fun JsonArray.objects(): List<JsonObject> = mapNotNull {
        it.takeIf { item -> item.isJsonObject }?.asJsonObject
    }
}
