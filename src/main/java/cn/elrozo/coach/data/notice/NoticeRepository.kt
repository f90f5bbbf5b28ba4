/*
 * Fetches notice lists, notice details and the latest popup notice from a remote API, and turns
 * the JSON replies into NoticeListSnapshot, NoticeDetail and NoticePopup models. Each public
 * loader unwraps the reply with requireData, insists the payload is a JSON object, then reads
 * fields through the private extension helpers. The legacy loaders accept looser shapes and run
 * only when a LegacyNoticeApi was passed in. Field readers fall back to empty strings or null,
 * while shape errors raise ApiException with code 200 and a message.
 */
package cn.elrozo.coach.data.notice

import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * The legacy API is optional, so only the loadLegacy methods depend on it, and each of them throws
 * through requireLegacyApi when it is missing.
 */
class NoticeRepository(
    private val noticeApi: NoticeApi,
    private val legacyNoticeApi: LegacyNoticeApi? = null,
) {
    suspend fun loadNoticeList(appId: Int = 4): NoticeListSnapshot {
        val payload = noticeApi.getNoticeList2(appId).requireData().asObject("通知列表数据格式错误")
        val rows = payload.requiredArray("data")
        // If count is missing or not an integer, the total falls back to the number of rows, so
        // three rows and no count give a total of 3.
        val count = payload.int("count") ?: rows.size()
        return NoticeListSnapshot(
            total = count,
            items = rows
.mapNotNull { row -> row.takeIf { it.isJsonObject }?.asJsonObject?.let(::toNoticeItem) },
        )
    }

    suspend fun loadNoticeDetail(noticeId: String): NoticeDetail {
        val payload = noticeApi.getNoticeInfo2(noticeId).requireData().asObject("通知详情数据格式错误")
        return toNoticeDetail(payload.requiredObject("info", "通知详情数据格式错误"))
    }

    suspend fun loadLatestNotice(appId: Int = 4): NoticePopup? {
        val payload = noticeApi.getNewNotice(appId).requireData().asObject("新通知数据格式错误")
        val data = payload.get("data")
        // A missing or JSON-null data means there is no new notice, while any other value that is
        // not an object throws.
        if (data == null || data.isJsonNull) return null
        val row = data.asObject("新通知数据格式错误")
        return NoticePopup(
            id = row.string("id"),
            title = row.string("title"),
            logo = row.string("logo"),
            msg = row.string("msg"),
        )
    }

    suspend fun loadLegacyNoticeList(): NoticeListSnapshot {
        val payload = requireLegacyApi().getNoticeList().requireData().asObject("通知列表数据格式错误")
        // The keys are tried in order, so data wins over list when both hold arrays.
        val rows = payload.arrayOrError("通知列表数据格式错误", "data", "list")
        val count = payload.int("count") ?: rows.size()
        return NoticeListSnapshot(
            total = count,
            items = rows
.mapNotNull { row -> row.takeIf { it.isJsonObject }?.asJsonObject?.let(::toNoticeItem) },
        )
    }

    suspend fun loadLegacyNoticeDetail(noticeId: String): NoticeDetail {
        val payload = requireLegacyApi().getNoticeInfo(noticeId).requireData().asObject("通知详情数据格式错误")
        // If info is missing or is not an object, the whole payload is read as the detail record.
        val info = payload.get("info")?.takeIf { it.isJsonObject }?.asJsonObject ?: payload
        return toNoticeDetail(info)
    }

    suspend fun loadLegacyNoticePopup(): NoticePopup? {
        val payload = requireLegacyApi().getNoticePopup().requireData().asObject("新通知数据格式错误")
        // The elvis operator only falls through when the data key is absent, so a JSON-null data
        // returns null without checking info.
        val data = payload.get("data") ?: payload.get("info")
        if (data == null || data.isJsonNull) return null
        val row = data.asObject("新通知数据格式错误")
        return NoticePopup(
            id = row.string("id"),
            title = row.string("title"),
            logo = row.string("logo"),
            msg = row.string("msg"),
        )
    }

    private fun requireLegacyApi(): LegacyNoticeApi {
        // Code 500 marks a missing configuration, not a bad reply.
        return legacyNoticeApi ?: throw ApiException(500, "旧通知 API 未配置")
    }

    private fun JsonElement?.asObject(message: String): JsonObject {
        if (this == null || !isJsonObject) {
            // Code 200 is used here and in the helpers below to mean the reply arrived but its
            // shape was unexpected.
            throw ApiException(200, message)
        }
        return asJsonObject
    }

    private fun JsonObject.arrayOrError(message: String, vararg names: String): JsonArray {
        for (name in names) {
            val value = get(name)
            if (value != null && value.isJsonArray) return value.asJsonArray
        }
        throw ApiException(200, message)
    }

    private fun JsonObject.requiredArray(name: String): JsonArray {
        val value = get(name)
        if (value == null || !value.isJsonArray) {
            throw ApiException(200, "通知列表数据格式错误")
        }
        return value.asJsonArray
    }

    private fun JsonObject.requiredObject(name: String, message: String): JsonObject {
        val value = get(name)
        if (value == null || !value.isJsonObject) {
            throw ApiException(200, message)
        }
        return value.asJsonObject
    }

    private fun JsonObject.string(name: String): String {
        val value = get(name)
        // Numbers and booleans come back in their string form, and missing, null, object or array
        // values give an empty string.
        return if (value == null || !value.isJsonPrimitive) "" else value.asString
    }

    private fun JsonObject.int(name: String): Int? {
        val value = get(name)
        if (value == null || !value.isJsonPrimitive) return null
        // A primitive that cannot be read as an int, such as the string "abc", gives null instead
        // of throwing.
        return runCatching { value.asInt }.getOrNull()
    }

    private fun toNoticeItem(row: JsonObject): NoticeItem {
        return NoticeItem(
            id = row.string("id"),
            title = row.string("title"),
            createdAt = row.string("created_at"),
        )
    }

    private fun toNoticeDetail(row: JsonObject): NoticeDetail {
        return NoticeDetail(
            id = row.string("id"),
            title = row.string("title"),
            msg = row.string("msg"),
            createdAt = row.string("created_at"),
        )
    }
}
