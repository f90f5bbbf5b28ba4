/*
 * Turns the raw JSON from IncomeApi into IncomeSnapshot and IncomeOrderPage. loadIncome reads the
 * city from the session's stored user JSON, fetches the summary totals, and then fetches the first
 * order page through loadOrders, so the two requests run one after the other. The private helpers
 * read fields leniently: missing values become empty strings, empty arrays or null. A data payload
 * that is not an object throws ApiException.
 */
package cn.elrozo.coach.data.income

import cn.elrozo.coach.data.network.ApiException
import cn.elrozo.coach.data.session.AuthSession
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class IncomeRepository(private val incomeApi: IncomeApi) {
    suspend fun loadIncome(session: AuthSession?): IncomeSnapshot {
        // A null session, a blank userJson or non-object JSON all give a null user, so getTopInfo
        // is called with no city.
        val user = session?.userJson?.takeIf(String::isNotBlank)?.let { JsonParser.parseString(it) as? JsonObject }
        val cityId = user?.string("city")?.takeIf(String::isNotBlank)
        val income = incomeApi.getTopInfo(cityId).requireData().asObject("收益汇总数据格式错误")
        val orders = loadOrders()
        return IncomeSnapshot(
            total = income.string("total"),
            todayMoney = income.string("today_money"),
            yesterdayMoney = income.string("yestday_money"),
            orderTotal = orders.total,
            orders = orders.items,
        )
    }

    suspend fun loadOrders(page: Int = 1, num: Int = 10): IncomeOrderPage {
        val data = incomeApi.getCoachOrderList(page = page, num = num).requireData().asObject("收益订单数据格式错误")
        val list = data.array("list")
        // The server count is used when present; with no count and 3 list entries, total becomes
        // 3.
        return IncomeOrderPage(
            total = data.optInt("count") ?: list.size(),
            items = list.mapNotNull {
                // Entries that are not objects are dropped, so items can be shorter than total.
                val item = it as? JsonObject ?: return@mapNotNull null
                IncomeOrder(
                    id = item.string("id"),
                    title = item.string("title"),
                    logoUrl = item.string("logo"),
                    commission = item.string("commission1"),
                    nickname = item.string("nickname"),
                    avatarUrl = item.string("head_portrait"),
                    payTime = item.string("pay_time"),
                )
            },
        )
    }

    private fun JsonElement.asObject(message: String): JsonObject =
        (this as? JsonObject) ?: throw ApiException(200, message)

    private fun JsonObject.array(key: String): JsonArray =
        this[key] as? JsonArray ?: JsonArray()

    /**
     * Missing, null or nested values read as "", and numbers come back as text, so 12.5 becomes
     * "12.5".
     */
    private fun JsonObject.string(key: String): String =
        this[key]?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()

    /**
     * Returns null for an absent or non-primitive value; a non-numeric primitive throws
     * NumberFormatException.
     */
    private fun JsonObject.optInt(key: String): Int? = this[key]?.takeIf { it.isJsonPrimitive }?.asInt
}
