/*
 * Loads and saves a field's start-voice and light-question setup through SetupApi, turning loosely
 * typed Gson payloads into item classes. Each call first unwraps the ApiEnvelope with requireData
 * or requireSuccess, then checks the payload's shape. A wrong shape throws ApiException with code
 * 200. Field reads go through the string and array helpers, which yield empty values instead of
 * failing.
 */
package cn.elrozo.coach.data.setup

import cn.elrozo.coach.data.network.ApiEnvelope
import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class SetupRepository(private val setupApi: SetupApi) {
    /**
     * Array elements that are not objects are dropped silently rather than failing the load.
     */
    suspend fun loadStartVoices(fieldId: String): List<StartVoiceItem> = requiredArray(setupApi.getStartVoice(fieldId).requireData(), "起步语音数据格式错误")
        .mapNotNull { element -> (element as? JsonObject)?.toStartVoice() }

    /**
     * Non-primitive values become empty strings, e.g. {"A":"1","B":{}} maps to A to "1" and B to
     * "".
     */
    suspend fun loadLightAnswers(fieldId: String): Map<String, String> = payloadObject(
        setupApi.getLightAnswers(fieldId).requireData(),
        "灯光答案数据格式错误",
    ).entrySet().associate { (code, value) ->
        code to (value.takeIf { it.isJsonPrimitive }?.asString.orEmpty())
    }

    /**
     * Makes two requests in sequence, answers first; if that one throws, the light request is
     * never made.
     */
    suspend fun loadLightingSetup(fieldId: String): LightingSetupSnapshot {
        val answers = loadLightAnswers(fieldId)
            .map { (code, value) -> LightAnswer(key = code, value = value) }
        val lights = requiredArray(setupApi.getLight(fieldId).requireData(), "灯光题目数据格式错误")
            .mapNotNull { element -> (element as? JsonObject)?.toLightItem() }
        return LightingSetupSnapshot(answers = answers, lights = lights)
    }

    suspend fun deleteStartVoice(params: Map<String, Any>): SetupActionResult = setupApi.deleteStartVoice(params)
        .actionResult("起步语音已删除")

    suspend fun saveStartVoice(params: Map<String, Any>): SetupActionResult = setupApi.saveStartVoice(params)
        .actionResult("起步语音已保存")

    suspend fun deleteLight(params: Map<String, Any>): SetupActionResult = setupApi.deleteLight(params)
        .actionResult("灯光题目已删除")

    suspend fun saveLight(params: Map<String, Any>): SetupActionResult = setupApi.saveLight(params)
        .actionResult("灯光题目已保存")

    private fun ApiEnvelope<JsonElement>.actionResult
(defaultMessage: String): SetupActionResult {
        requireSuccess()
        val data = data as? JsonObject
        // A missing or blank payload status falls back to the envelope code, e.g. code 0 gives
        // "0".
        val status = data?.string("status").orEmpty().ifBlank { code.toString() }
        // Without an object payload the default message is used directly
        val message = if (data == null) defaultMessage else data.string("msg")
            .ifBlank { data.string("message") }
            .ifBlank { msg.orEmpty() }
            .ifBlank { message.orEmpty() }
            .ifBlank { defaultMessage }
        return SetupActionResult(status = status, message = message)
    }

    private fun JsonObject.toStartVoice(): StartVoiceItem = StartVoiceItem(
        id = string("id"),
        sort = string("sort"),
        title = string("title"),
        limiting = string("limiting"),
    )

    private fun JsonObject.toLightItem(): LightItem = LightItem(
        id = string("id"),
        sort = string("sort"),
        title = string("title"),
        limiting = string("limiting"),
        answer = array("answer").mapNotNull { element ->
            element.takeIf { it.isJsonPrimitive }?.asString
        },
    )

    private fun requiredArray(element: JsonElement?, message: String): JsonArray {
        // A payload of the wrong shape is reported under code 200, the same way as a missing one.
        return element as? JsonArray ?: throw ApiException(200, message)
    }

    private fun payloadObject(element: JsonElement?, message: String): JsonObject {
        return element as? JsonObject ?: throw ApiException(200, message)
    }

    private fun JsonObject.array(name: String): JsonArray = get(name) as? JsonArray ?: JsonArray()
    /**
     * JSON null is not a primitive and so reads as ""; numbers are stringified, e.g. 3 becomes
     * "3".
     */
    private fun JsonObject.string(name: String): String = get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
}
