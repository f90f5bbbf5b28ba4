/*
 * Turns the poster endpoint's reply into an image string. requireData unwraps the envelope,
 * payload steps into a nested data member when there is one, and objectPayload demands a JSON
 * object. A missing or blank img field is raised as an ApiException with code 200.
 */
package cn.elrozo.coach.data.interaction

import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class InteractionRepository(private val interactionApi: InteractionApi) {
    suspend fun loadK3PosterImage(fieldId: String, phone: String): String {
        val payload = interactionApi.getHb(fieldId = fieldId, phone = phone).requireData().payload("科三互动海报数据格式错误")
        val obj = payload.objectPayload("科三互动海报数据格式错误")
        return obj.string("img").ifBlank {
            throw ApiException(200, "科三互动海报数据格式错误")
        }
    }

    private fun JsonElement.payload(message: String): JsonElement = when {
        // An object without a data member is used as it is, so both wrapped and flat replies reach
        // objectPayload.
        isJsonObject -> asJsonObject.get("data") ?: asJsonObject
        else -> this
    }

    private fun JsonElement.objectPayload(message: String): JsonObject =
        takeIf(JsonElement::isJsonObject)?.asJsonObject ?: throw ApiException(200, message)

    private fun JsonObject.string(name: String): String =
        get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asString.orEmpty()
}
