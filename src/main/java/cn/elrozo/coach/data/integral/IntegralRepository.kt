/*
 * Fetches points data through IntegralApi and turns loosely shaped Gson payloads into typed
 * snapshot, ranking, record-page and action-result objects. loadIntegral calls earnings, total and
 * task config in turn, then loadRanking and loadRecords with their defaults (page 1, size 10), and
 * builds one IntegralSnapshot from the results. The private extension helpers read fields
 * leniently: a missing or wrong-typed field becomes an empty string or an empty array, and entries
 * that aren't objects are dropped. A payload whose top-level shape can't be used raises
 * ApiException with code 200 and a message specific to that request.
 */
package cn.elrozo.coach.data.integral

import cn.elrozo.coach.data.network.ApiEnvelope
import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class IntegralRepository(private val integralApi: IntegralApi) {
    /**
     * The five requests run one after another, so an exception from any of them, including the
     * ranking and records calls, aborts the whole snapshot.
     */
    suspend fun loadIntegral(): IntegralSnapshot {
        val earnRoot = integralApi.getEarn().requireData().payloadObject("积分收益数据格式错误")
        val totalIntegral = extractTotal(integralApi.getIntegral().requireData())
        val config = extractConfig(integralApi.getJfConfig().requireData())
        val ranking = loadRanking()
        val records = loadRecords()
        return IntegralSnapshot(
            total = totalIntegral,
            today = earnRoot.string("today"),
            yesterday = earnRoot.string("yestday"),
            rank = earnRoot.string("mingci"),
            cityName = earnRoot.string("city_name"),
            tasks = config.mapObjects {
                IntegralTask(
                    id = it.string("id"),
                    title = it.string("title"),
                    intro = it.string("intro"),
                    path = it.string("path"),
                )
            },
            banners = earnRoot.array("banner").mapObjects {
                IntegralBanner(
                    imageUrl = it.string("img"),
                    targetPath = it.string("url"),
                )
            },
            promos = earnRoot.array("tg").mapObjects {
                IntegralPromo(
                    title = it.string("title"),
                    badge = it.string("nums"),
                    imageUrl = it.string("img"),
                    text = it.string("txt"),
                    type = it.string("type"),
                    shareImageUrl = it.string("share_img"),
                )
            },
            tickers = earnRoot.array("dm_list").mapObjects {
                IntegralTicker(
                    avatarUrl = it.string("head_portrait"),
                    message = it.string("msg"),
                )
            },
            ranking = ranking,
            records = records,
        )
    }

    suspend fun loadRanking(): IntegralRanking {
        val rankingRoot = integralApi.getCoachRanking().requireData().payloadObject("积分排行榜数据格式错误")
        return IntegralRanking(
            cityName = rankingRoot.string("city_name"),
            myRank = rankingRoot.string("pm"),
            myPoints = rankingRoot.string("points"),
            items = rankingRoot.array("data").mapObjects {
                IntegralRankingItem(
                    nickname = it.string("nickname"),
                    avatarUrl = it.string("head_portrait"),
                    points = it.string("jf"),
                )
            },
        )
    }

    /**
     * page and num go straight to the API. When "count" is missing or not an int, total falls back
     * to the number of entries in "list".
     */
    suspend fun loadRecords(page: Int = 1, num: Int = 10): IntegralRecordPage {
        val recordRoot = integralApi.getUserIntegrals(page, num).requireData().payloadObject("积分明细数据格式错误")
        val list = recordRoot.array("list")
        return IntegralRecordPage(
            totalPoints = recordRoot.string("total"),
            total = recordRoot.countOrSize("count", list),
            items = list.mapObjects
 {
                IntegralRecord(
                    typeName = it.string("type_name"),
                    points = it.string("points"),
                    createdAt = it.string("created_at"),
                )
            },
        )
    }

    suspend fun updateJf(params: Map<String, Any>): IntegralActionResult =
        integralApi.updateJf(params).actionResult("积分已提交")

    suspend fun addUserIntegral(params: Map<String, Any>): IntegralActionResult =
        integralApi.addUserIntegral(params).actionResult("积分已添加")

    /**
     * Status takes the payload's "status" field and falls back to the envelope code as text, so
     * code 0 with no status gives "0". Message tries payload "msg", then payload "message", then
     * the envelope's msg and message, and finally the default.
     */
    private fun cn.elrozo.coach.data.network.ApiEnvelope<JsonElement>.actionResult(defaultMessage: String): IntegralActionResult {
        requireSuccess()
        val obj = data?.asObject()
        return IntegralActionResult(
            status = obj?.string("status").orEmpty().ifBlank { code.toString() },
            // Without an object payload the default message is used directly
            message = obj?.let { payload ->
                payload.string("msg")
                    .ifBlank { payload.string("message") }
                    .ifBlank { msg.orEmpty() }
                    .ifBlank { message.orEmpty() }
                    .ifBlank { defaultMessage }
            } ?: defaultMessage,
        )
    }

    /**
     * A null or non-object payload throws, so callers can rely on a JsonObject being present.
     */
    private fun JsonElement?.payloadObject(errorMessage: String): JsonObject =
        this?.asObject() ?: throw ApiException(200, errorMessage)

    /**
     * Accepts a bare primitive, so 1500 gives "1500", or an object wrapping one, so {"data": 1500}
     * gives the same result. Null, an array, or a non-primitive "data" value throws.
     */
    private fun extractTotal(element: JsonElement?): String =
        when {
            element?.isJsonPrimitive == true -> element.asString
            element?.isJsonObject == true -> element.asJsonObject["data"]?.let {
                if (it.isJsonPrimitive) it.asString else null
            }
            else -> null
        } ?: throw ApiException(200, "积分总数数据格式错误")

    /**
     * Takes either a bare array or an object whose "data" field is an array. Any other shape
     * throws.
     */
    private fun extractConfig(element: JsonElement?): JsonArray =
        when {
            element?.isJsonArray == true -> element.asJsonArray
            element?.isJsonObject == true -> element.asJsonObject["data"]?.takeIf { it.isJsonArray }?.asJsonArray
            else -> null
        } ?: throw ApiException(200, "积分任务数据格式错误")

    private fun JsonObject.array(name: String): JsonArray =
        get(name)?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()

    /**
     * runCatching matters because asInt throws on a non-numeric string such as "abc". In that case
     * the list size is used instead.
     */
    private fun JsonObject.countOrSize(name: String, list: JsonArray): Int =
        get(name)?.takeIf { it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() } ?: list.size()

    private fun JsonElement.asObject(): JsonObject? =
        takeIf { it.isJsonObject }?.asJsonObject

    /**
     * Non-object entries are skipped, so [{…}, 3, null] maps to a single item.
     */
    private fun <T : Any> JsonArray.mapObjects(transform: (JsonObject) -> T): List<T> =
        mapNotNull { element -> element.asObject()?.let(transform) }

    /**
     * Objects, arrays and JSON null are not primitives, so they read as "". Numbers and booleans
     * come back in their string form.
     */
    private fun JsonObject.string(name: String): String =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
}
