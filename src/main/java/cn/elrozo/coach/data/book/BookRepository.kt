/*
 * Wraps BookApi calls and turns their loosely typed Gson payloads into small snapshot and result
 * objects. Each load method fetches an envelope, unwraps its data, then walks the JSON through
 * tolerant helpers. When a key is absent or has the wrong shape, those helpers yield an empty
 * string, a null int or an empty array. A top-level payload of the wrong kind raises ApiException
 * with a message chosen per call. The submit and status-update calls share actionResult, which
 * takes status and message from the payload and falls back to the envelope.
 */
package cn.elrozo.coach.data.book

import cn.elrozo.coach.data.network.ApiEnvelope
import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class BookRepository(
    private val bookApi: BookApi
) {

    suspend fun loadUserBooks(): BookListSnapshot {
        return toBookList(bookApi.getUserBooks().requireData(), "约课学员数据格式错误")
    }

    suspend fun loadBookCoachs(): BookListSnapshot {
        return toBookList(bookApi.getBookCoachs().requireData(), "约课教练数据格式错误")
    }

    suspend fun loadCoachClass(coachId: String, day: String): CoachClassSnapshot {
        val payload = payloadObject(bookApi.getCoachClass(day, coachId).requireData(), "约课列表数据格式错误")
        // Each element of "list" is one hour slot, and its position becomes the hour number, so
        // the third element gives hour 2. An element may be a single booking object or an array of
        // them.
        val hours = array(payload, "list").mapIndexed { index, element ->
            BookHour(
                hour = index,
                bookings = objects(element).map { it.toBooking() }
            )
        }
        val existingBooking = hours.asSequence().flatMap { it.bookings }.firstOrNull()
        return CoachClassSnapshot(
            hours = hours,
            coachName = payload["coach"]?.takeIf { it.isJsonObject }?.asJsonObject?.let {
                it.string("nickname")
            }.orEmpty(),
            isSelf = payload.optInt("is_self") == 1
        )
    }

    suspend fun submitBook(params: Map<String, String>): BookActionResult {
        return actionResult(bookApi.submitBook(params), "约课提交成功")
    }

    suspend fun updateBookStatus(id: String, status: Int): BookActionResult {
        return actionResult(bookApi.getBookStatus(BookStatusRequest(id = id, status = status)), "约课状态已更新")
    }

    private fun actionResult(
        envelope: ApiEnvelope<JsonElement>,
        defaultMessage: String
    ): BookActionResult {
        envelope.requireSuccess()
        val payload = envelope.data?.takeIf { it.isJsonObject }?.asJsonObject
        return BookActionResult(
            status = payload?.optInt("status") ?: envelope.code,
            // First non-blank of payload msg/message, then envelope msg/message, else the default
            message = payload?.let {
                (it.string("msg").ifBlank { it.string("message") }
                    .ifBlank { envelope.msg.orEmpty() }
                    .ifBlank { envelope.message.orEmpty() })
            }.orEmpty().ifBlank { defaultMessage }
        )
    }

    /**
     * Accepts either a bare array or an object that wraps the array.
     */
    private fun toBookList(element: JsonElement, errorMessage: String): BookListSnapshot {
        val list = when {
            element.isJsonArray -> element.asJsonArray
            element.isJsonObject -> {
                val obj = element.asJsonObject
                // Prefer a non-empty "list", otherwise fall back to "data"
                array(obj, "list").takeIf { it.size() > 0 } ?: array(obj, "data")
            }
            else -> throw ApiException(200, errorMessage)
        }
        // Only the first element is read. If it is not an object, firstName is empty even though
        // count is above zero.
        val first = firstObject(list)
        return BookListSnapshot(
            count = list.size(),
            firstName = first?.let {
                // For {"nickname":"","name":"x"} this gives "x".
                it.string("nickname").ifBlank { it.string("name") }.ifBlank { it.string("title") }
            }.orEmpty()
        )
    }

    private fun payloadObject(element: JsonElement, errorMessage: String): JsonObject {
        return when {
            element.isJsonObject -> element.asJsonObject
            else -> throw ApiException(200, errorMessage)
        }
    }

    private fun array(obj: JsonObject, key: String): JsonArray {
        // A missing key or a non-array value becomes a fresh empty JsonArray, so callers never
        // handle null.
        return obj[key]?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
    }

    private fun objects(element: JsonElement): List<JsonObject> {
        return when {
            // Entries that are not objects, such as numbers or nulls, are dropped silently.
            element.isJsonArray -> element.asJsonArray.mapNotNull { node ->
                node.takeIf { it.isJsonObject }?.asJsonObject
            }
            element.isJsonObject -> listOf(element.asJsonObject)
            else -> emptyList()
        }
    }

    private fun JsonObject.toBooking(): BookClassItem {
        return BookClassItem(
            id = string("id"),
            nickname = string("nickname"),
            avatarUrl = string("head_portrait"),
            kmText = string("km_txt"),

            message = string("msg"),
            status = optInt("status") ?: -1,
            statusText = string("status_txt")
        )
    }

    private fun firstObject(array: JsonArray): JsonObject? {
        return array.firstOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
    }

    private fun JsonObject.string(key: String): String {
        val value = this[key]
        return when {
            // JsonNull is not a primitive and so yields "". Numbers and booleans come back as
            // their text.
            value == null || !value.isJsonPrimitive -> ""
            else -> value.asString
        }
    }

    private fun JsonObject.optInt(key: String): Int? {
        val value = this[key]
        return when {
            // A primitive that is not numeric, such as a non-numeric string, makes asInt throw
            // rather than return null.
            value == null || !value.isJsonPrimitive -> null
            else -> value.asInt
        }
    }
}
