/*
 * Fetches visitor records and visit totals from StatisticsApi and maps the loose JSON into typed
 * snapshot classes. loadVisitorStatistics makes two requests in sequence: first a record page,
 * then the totals endpoint. loadVisitorRecords can also be called alone for paging. Both responses
 * pass through payloadObject, and missing or non-primitive fields fall back to empty strings, zero
 * or empty lists.
 */
package cn.elrozo.coach.data.statistics

import cn.elrozo.coach.data.network.ApiException

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class StatisticsRepository(
    private val statisticsApi: StatisticsApi,
) {
    suspend fun loadVisitorStatistics(page: Int, pageSize: Int): VisitorStatisticsSnapshot {
        // Records load first because the list endpoint's count becomes the snapshot total.
        val recordPage = loadVisitorRecords(page, pageSize)
        val root = payloadObject(
            element = statisticsApi.getDataZy().requireData(),
            errorMessage = "访客统计数据格式错误",
        )
        // If the zy object is absent, month, yesterday and today visits all become 0.
        val zy = objectValue(root, "zy")
        return VisitorStatisticsSnapshot(
            totalCount = recordPage.totalCount,
            monthVisits = zy?.int("month") ?: 0,
            yesterdayVisits = zy?.int("yest") ?: 0,
            todayVisits = zy?.int("tody") ?: 0,
            week = root.array("week").mapNotNull { element ->
                if (element.isJsonObject) {
                    // Non-object week entries are dropped, so the list can be shorter than the
                    // server array.
                    element.asJsonObject.toWeekPoint()
                } else {
                    null
                }
            },
            records = recordPage.items,
        )
    }

    suspend fun loadVisitorRecords(page: Int, pageSize: Int): VisitorRecordPage {
        val root = payloadObject(
            element = statisticsApi.getDataList(page = page, pageSize = pageSize).requireData(),
            errorMessage = "访客记录数据格式错误",
        )
        val items = root.array("list").mapNotNull { element ->
            if (element.isJsonObject) {
                element.asJsonObject.toVisitorRecord()
            } else {
                null
            }
        }
        // Without a count field the total falls back to this page's size, so 20 parsed items give
        // 20.
        return VisitorRecordPage(
            totalCount = root.int("count") ?: items.size,
            items = items,
        )
    }

    /**
     * Non-object payloads throw with code 200. A nested data object is unwrapped if present;
     * otherwise the top level is used.
     */
    private fun payloadObject(element: JsonElement, errorMessage: String): JsonObject {
        if (!element.isJsonObject) {
            throw ApiException(200, errorMessage)
        }
        val obj = element.asJsonObject
        return objectValue(obj, "data") ?: obj
    }

    private fun JsonObject.toVisitorRecord(): VisitorRecord {
        return VisitorRecord(
            nickname = string("nickname"),
            avatarUrl = string("head_portrait"),
            city = string("city"),
            createdAtEpochSeconds = long("created_at") ?: 0L,
        )
    }

    private fun JsonObject.toWeekPoint(): VisitorWeekPoint {
        return VisitorWeekPoint(
            day = string("day"),
            visits = int("nums") ?: 0,

        )
    }

    /**
     * A missing or non-array field yields a fresh empty array.
     */
    private fun JsonObject.array(name: String): JsonArray {
        val element = get(name)
        return if (element != null && element.isJsonArray) element.asJsonArray else JsonArray()
    }

    private fun objectValue(obj: JsonObject, name: String): JsonObject? {
        val element = obj[name]
        return if (element != null && element.isJsonObject) element.asJsonObject else null
    }

    private fun JsonObject.string(name: String): String {
        val element = get(name)
        return if (element != null && element.isJsonPrimitive) element.asString else ""
    }

    /**
     * Null only when absent or non-primitive; a non-numeric string makes asInt throw.
     */
    private fun JsonObject.int(name: String): Int? {
        val element = get(name)
        return if (element != null && element.isJsonPrimitive) element.asInt else null
    }

    private fun JsonObject.long(name: String): Long? {
        val element = get(name)
        return if (element != null && element.isJsonPrimitive) element.asLong else null
    }
}
