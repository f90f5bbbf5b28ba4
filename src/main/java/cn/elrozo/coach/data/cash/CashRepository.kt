/*
 * Reads the cash-out balance, explanatory text and withdrawal history from two APIs and submits
 * withdrawal requests, turning loose JSON payloads into snapshot and result objects. Each load
 * needs an object payload, and every field is read as a string that defaults to empty.
 */
package cn.elrozo.coach.data.cash

import cn.elrozo.coach.data.network.ApiException
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class CashRepository(
    private val cashApi: CashApi,
    private val cashInfoApi: CashInfoApi
) {
    suspend fun loadCashOut(): CashOutSnapshot {
        val info = payloadObject(cashInfoApi.getCashOutInfo().requireData(), "提现说明数据格式错误")
        val number = payloadObject(cashApi.getCashOutNumber().requireData(), "提现余额数据格式错误")
        return CashOutSnapshot(
            balance = number.string("balance"),
            infoHtml = info.string("msg")
        )
    }

    /**
     * Each top-level key becomes a section label, and entries whose value is not an array are
     * dropped.
     */
    suspend fun loadCashOutHistory(): CashHistorySnapshot {
        val source = payloadObject(cashApi.getCashOutHistory().requireData(), "提现明细数据格式错误")
        val sections = source.entrySet().mapNotNull { (date, value) ->
            if (!value.isJsonArray) {
                return@mapNotNull null
            }
            CashHistorySection(
                date = date,
                items = value.asJsonArray
                    .filter(JsonElement::isJsonObject)
                    .map { it.asJsonObject.toItem() }
                    .sortedByDescending(CashHistoryItem::createdAt)
            )
        }.sortedByDescending { it.date.replace("-", "") }
        return CashHistorySnapshot(sections)
    }

    suspend fun submitCashOut(money: String, realName: String): CashActionResult {
        val envelope = cashApi.coachCashOut(
            mapOf(
                "money" to money,
                "realname" to realName,
                "from_id" to 1
            )
        )
        envelope.requireSuccess()
        val data = envelope.data?.takeIf(JsonElement::isJsonObject)?.asJsonObject
        // A blank or missing status falls back to the envelope code as text.
        val status = data?.string("status")
            .orEmpty()
            .ifBlank { envelope.code.toString() }
        // Without a data object the default text is used.
        val message = data?.string("msg")
            ?.ifBlank { data.string("message") }
            ?.ifBlank { envelope.msg.orEmpty() }
            ?.ifBlank { envelope.message.orEmpty() }
            ?.ifBlank { "提现已提交" }
            ?: "提现已提交"
        return CashActionResult(status = status, message = message)
    }

    /**
     * A null or non-object payload throws an ApiException with code 200 and the given message.
     */
    private fun payloadObject(element: JsonElement?, message: String): JsonObject =
        element?.takeIf(JsonElement::isJsonObject)?.asJsonObject ?: throw ApiException(200, message)

    private fun JsonObject.toItem(): CashHistoryItem = CashHistoryItem(
        cashSn = string("cash_sn"),

        createdAt = string("created_at"),
        amount = string("cash_num"),
        remark = string("remark"),
        status = string("status"),
        statusText = string("status_txt")
    )

    /**
     * Missing, JSON null, array or object values all yield an empty string rather than failing.
     */
    private fun JsonObject.string(name: String): String =
        get(name)?.takeIf(JsonElement::isJsonPrimitive)?.asString.orEmpty()
}
