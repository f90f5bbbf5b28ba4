/*
 * Turns raw JSON from MessageApi into message models: the list snapshot, one message's details,
 * and a read-marking result. Each public call fetches an envelope and passes it through
 * requireData or requireSuccess. It then maps object fields through the string helper, which
 * yields an empty string for missing or non-primitive values so that ifBlank fallbacks can apply.
 * Wrong payload shapes throw ApiException with code 200 and a fixed text.
 */
package cn.elrozo.coach.data.message

import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class MessageRepository(
    private val messageApi: MessageApi,
) {
    suspend fun loadMessages(): MessageSnapshot {
        val data = messageApi.getNewsList().requireData()
        // Non-object data is rejected here rather than parsed, so callers get a single
        // ApiException for a wrong shape.
        val payload = data.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw ApiException(code = 200, message = "消息列表数据格式错误")
        val list = payload.requiredArray("list")
        val remoteTotal = payload.optionalInt("count")
        return MessageSnapshot(
            total = remoteTotal ?: list.size(),
            items = list.mapNotNull { it.takeIf(JsonElement::isJsonObject)?.asJsonObject?.toMessageItem() },
        )
    }

    suspend fun loadMessageDetail(id: String): MessageDetail {
        val data = messageApi.getNewsInfo(id).requireData()
        return data.takeIf { it.isJsonObject }?.asJsonObject?.toMessageDetail(id)
            ?: throw ApiException(code = 200, message = "消息详情数据格式错误")
    }

    suspend fun markMessageRead(params: Map<String, String>): MessageActionResult {
        val envelope = messageApi.setNewsStatus(params)
        envelope.requireSuccess()
        // The payload is optional here: missing or non-object data leaves data null, and both
        // fields fall back to envelope values.
        val data = envelope.data?.takeIf { it.isJsonObject }?.asJsonObject
        return MessageActionResult(
            status = data?.string("status").orEmpty().ifBlank { envelope.code.toString() },
            message = data?.string("msg")
                ?.ifBlank { data.string("message") }
                ?.ifBlank { envelope.msg.orEmpty() }
                ?.ifBlank { envelope.message.orEmpty() }
                ?.ifBlank { "消息已读" }
                ?: "消息已读",
        )
    }

    /**
     * Missing fields become empty strings, and a blank title becomes a default label. Only is_read
     * equal to the text "1" counts as read, so "0", an absent field or "true" all mark the item
     * unread.
     */
    private fun JsonObject.toMessageItem(): MessageItem {
        return MessageItem(
            title = string("title").ifBlank { "消息" },
            summary = string("msg"),
            updatedAt = string("updated_at"),
            unread = string("is_read") != "1",
            threadId = string("thread_id"),
        )
    }

    /**
     * fallbackId keeps the requested id when the payload omits it. Blank content and date fall
     * back to msg and updated_at, and read status follows the same "1" rule as list items.
     */
    private fun JsonObject.toMessageDetail(fallbackId: String): MessageDetail {
        return MessageDetail(
            id = string("id").ifBlank { fallbackId },
            title = string("title").ifBlank { "消息" },
            content = string("content").ifBlank { string("msg") },
            createdAt = string("created_at").ifBlank { string("updated_at") },
            unread = string("is_read") != "1",
        )
    }

    /**
     * The safe cast means a missing key, JSON null or non-array value all raise the list format
     * error.
     */
    private fun JsonObject.requiredArray(name: String): JsonArray {
        return this[name] as? JsonArray
            ?: throw ApiException(code = 200, message = "消息列表数据格式错误")
    }

    /**
     * Returns an empty string for absent keys, JSON null, or nested objects and arrays, so callers
     * can chain ifBlank fallbacks. Numbers and booleans come back as their text.
     */
    private fun JsonObject.string(name: String): String {
        val value = this[name] ?: return ""
        if (!value.isJsonPrimitive) return ""
        return value.asString ?: ""
    }

    /**
     * Returns null for absent or non-primitive values, so loadMessages can fall back to the array
     * size.
     */
    private fun JsonObject.optionalInt(name: String): Int? {
        val value = this[name] ?: return null
        if (!value.isJsonPrimitive) return null
        return value.asInt
    }
}
