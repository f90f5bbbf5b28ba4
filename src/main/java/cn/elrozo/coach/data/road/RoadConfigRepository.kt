/*
 * Wraps a road-configuration API, turning each reply envelope into domain lists or action results.
 * Each load call requires the envelope's data, checks that it is a JSON array or object, and maps
 * each object element to an item, quietly skipping elements that are not objects. Missing or
 * non-primitive fields become empty strings or null numbers, with fallbacks to other keys or to a
 * nested "brd" object. A data block of the wrong shape raises ApiException with code 200 and the
 * given message.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.data.network.ApiEnvelope
import cn.elrozo.coach.data.network.ApiException

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class RoadConfigRepository(private val roadConfigApi: RoadConfigApi) {
    suspend fun loadProjectList(km: Int? = null): List<RoadProjectItem> {
        val root = roadConfigApi.getProjectList(km, -1).requireData().requireArray("路考项目列表数据格式错误")
        // Only object elements are mapped, so an array like [obj, 5, obj] yields two items.
        return root.mapNotNull { it.takeIf { element -> element.isJsonObject }?.asJsonObject?.toProjectItem() }
    }

    suspend fun loadRandomLights(fieldId: String): List<RandomLightItem> {
        val root = roadConfigApi.getRandomLights(fieldId).requireData().requireArray("随机灯光数据格式错误")
        return root.mapNotNull { it.takeIf { element -> element.isJsonObject }?.asJsonObject?.toRandomLight() }
    }

    suspend fun loadVoiceUrl(options: Map<String, String>): String {
        val data = roadConfigApi.getVoice(options).requireData().requireObject("语音数据格式错误")
        // The URL is read from the "list" field; if it is blank or missing, the call throws even
        // though the envelope succeeded.
        return data.string("list").ifBlank { throw ApiException(200, "语音数据格式错误") }
    }

    suspend fun loadJudgeItems(): List<JudgeItem> {
        val root = roadConfigApi.getLkyItems().requireData().requireArray("评判项目数据格式错误")
        return root.mapNotNull { it.takeIf { element -> element.isJsonObject }?.asJsonObject?.toJudgeItem() }
    }

    suspend fun loadJudgeRules(fieldId: String): List<JudgeRule> {
        val root = roadConfigApi.getLkyRules(fieldId).requireData().requireArray("评判规则数据格式错误")
        return root.mapNotNull { it.takeIf { element -> element.isJsonObject }?.asJsonObject?.toJudgeRule() }
    }

    suspend fun deleteLkyItem(params: Map<String, Any>): RoadActionResult =
        roadConfigApi.deleteLkyItem(params).toActionResult("评判规则已删除")

    suspend fun saveLkyItem(params: Map<String, Any>): RoadActionResult =
        roadConfigApi.saveLkyItem(params).toActionResult("评判规则已保存")

    /**
     * requireSuccess runs first, so a failed envelope throws before any payload is read. Status
     * falls back to the envelope code, e.g. data {"status":""} with code 0 gives "0". Message
     * tries payload "msg", payload "message", envelope msg, envelope message and then the default,
     * stopping at the first non-blank one.
     */
    private fun ApiEnvelope<JsonElement>.toActionResult(defaultMessage: String): RoadActionResult {
        requireSuccess()
        val payload = data?.takeIf { it.isJsonObject }?.asJsonObject
        return RoadActionResult(
            status = payload?.string("status")?.ifBlank { code.toString() } ?: code.toString(),
            message = payload?.string("msg")
                ?.ifBlank { payload.string("message") }
                ?.ifBlank { msg.orEmpty() }
                ?.ifBlank { message.orEmpty() }
                ?.ifBlank { defaultMessage }
                ?: defaultMessage,
        )
    }

    /**
     * A null receiver, meaning absent data, throws just like an object or primitive would.
     */
    private fun JsonElement?.requireArray(message: String): JsonArray {
        if (this?.isJsonArray == true) return asJsonArray
        throw ApiException(200, message)
    }

    private fun JsonElement?.requireObject(message: String): JsonObject {
        if (this?.isJsonObject == true) return asJsonObject
        throw ApiException(200, message)
    }

    private fun JsonObject.toProjectItem(): RoadProjectItem {
        // Top-level fields win and "brd" only fills blanks. For the distances, "brd" is used only
        // when the top-level value is missing or not numeric, so a top-level 0 is kept.
        val br = get("brd")?.takeIf { it.isJsonObject }?.asJsonObject
        return RoadProjectItem(
            id = string("id"),
            name = string("name").ifBlank { string("title") },
            functionName = string("fun"),
            startText = string("start_txt").ifBlank { br?.string("start_txt").orEmpty() },
            middleText = string("midd_txt").ifBlank { br?.string("midd_txt").orEmpty() },
            endText = string("end_txt").ifBlank { br?.string("end_txt").orEmpty() },
            middleDelayedMeters = double("midd_delayed") ?: br?.double("midd_delayed"),
            endDelayedMeters = double
("end_delayed") ?: br?.double("end_delayed"),
        )
    }

    private fun JsonObject.toRandomLight(): RandomLightItem {
        return RandomLightItem(
            id = string("id"),
            title = string("title"),
            answers = array("answer").mapNotNull { element -> element.takeIf { it.isJsonPrimitive }?.asString },
        )
    }

    private fun JsonObject.array(name: String): JsonArray {
        val value = get(name)
        // A missing or non-array field gives an empty array, so the mapped list is empty rather
        // than an error.
        return if (value?.isJsonArray == true) value.asJsonArray else JsonArray()
    }

    private fun JsonObject.toJudgeItem(): JudgeItem {
        return JudgeItem(
            id = string("id"),
            name = string("name").ifBlank { string("title") },
        )
    }

    private fun JsonObject.toJudgeRule(): JudgeRule {
        return JudgeRule(
            id = string("id"),
            itemId = string("item_id"),
            // The misspelled key is read first, the correctly spelled one is the fallback.
            itemName = string("itme_name").ifBlank { string("item_name") },
            typeId = string("type_id"),
            value = string("val"),
            errorMessage = string("erro_msg"),
        )
    }

    private fun JsonObject.string(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString ?: ""

    private fun JsonObject.double(name: String): Double? = get(name).let { element ->
        if (element?.isJsonPrimitive != true) return null
        // asDouble throws on non-numeric strings, and runCatching turns that into null, e.g.
        // "12.5" gives 12.5 and "abc" gives null.
        runCatching { element.asDouble }.getOrNull()
    }
}
