/*
 * Wraps the phone GPS exam catalog API and rejects any argument or response that fails local
 * checks, throwing instead of returning doubtful data. Each operation validates its arguments with
 * require, calls the API, takes the payload via requireData, then checks the returned fields.
 * Route listings and pinned routes pass the same gate: published, exam ready, phone_gps product
 * line, the km3 route schema and WGS84 coordinates.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.data.network.ApiException
import cn.elrozo.coach.road.PinnedPhoneGpsRoute

import com.google.gson.reflect.TypeToken

class PhoneGpsExamCatalogRepository(
    private val api: PhoneGpsExamCatalogApi
) : PhoneGpsExamCatalogDataSource {
    /**
     * A null adcode passes through, but a supplied one must be exactly six digits; a blank city
     * name such as "  " is sent as null.
     */
    override suspend fun directory(
        cityAdcode: String?,
        cityName: String?,
    ): PhoneGpsExamDirectory {
        require(cityAdcode == null || Regex("^[0-9]{6}$").matches(cityAdcode)) {
            "城市行政代码必须为六位数字"
        }
        val direction = api.directory(
            cityAdcode = cityAdcode,
            cityName = cityName?.trim()?.ifBlank { null },
        ).requireData()
        // Whatever was requested, the reply needs a positive city id and a six-digit adcode, and
        // fieldCount must equal the list size, so a count of 3 with 2 fields throws.
        require(direction.cityId > 0L && Regex("^[0-9]{6}$").matches(direction.cityAdcode)) {
            "服务器城市目录无效"
        }
        require(
            direction.cityName.isNotBlank() &&
                direction.fieldCount == direction.fields.size
        ) {
            "服务器考场目录不完整"
        }
        // One field with a non-positive id or blank name fails the whole directory.
        direction.fields.forEach { field ->
            require(field.id > 0L && field.displayName.isNotBlank())
        }
        return direction
    }

    override suspend fun routes(fieldId: Long): List<PhoneGpsRouteSummary> {
        require(fieldId > 0L)
        val responseData = api.routes(fieldId).requireData()
        // The catalog is either a bare array or an object wrapping it under "items".
        val items = when {
            responseData.isJsonArray -> responseData.asJsonArray
            responseData.isJsonObject ->
                responseData.asJsonObject.get("items")
                    ?.takeIf { it.isJsonArray }
                    ?.asJsonArray
            else -> null
        } ?: throw ApiException(200, "手机 GPS 路考线路目录格式错误")

        val routes: List<PhoneGpsRouteSummary> = PhoneGpsRouteJson.gson.fromJson(
            items,
            object : TypeToken<List<PhoneGpsRouteSummary>>() {}.type,
        ) ?: emptyList<PhoneGpsRouteSummary>()
        // One invalid summary throws for the whole list rather than being filtered out.
        routes.forEach(::requireExamSummary)
        // Most-used routes come first, with ties going to the higher id: useCount 7/id 1, then
        // 5/id 9, then 5/id 3.
        return routes.sortedWith(
            compareByDescending<PhoneGpsRouteSummary> { it.useCount }
                .thenByDescending { it.id },
        )
    }

    override suspend fun pinnedRoute(id: Long): PinnedPhoneGpsRoute {
        require(id > 0L)
        val detail = api.detail(id).requireData()
        require(
            detail.id == id &&
                detail.status == "published" &&
                detail.examReady
        ) {
            "线路尚未达到手机 GPS 路考条件"
        }
        require(
            detail.productLine == "phone_gps" &&
                detail.schemaKind == "km3_phone_gps_route"
        ) {
            "线路不属于手机 GPS 产品线"
        }
        require(detail.coordSys == "wgs84") { "线路坐标系必须为 WGS84" }
        // The raw body is checked against the reported sha256 before parsing, so the stored
        // bodyJson, sha256 and parsed route refer to the same content.
        PhoneGpsExamRouteValidator.validateCanonicalJson(
            canonicalJson = detail.bodyJson,
            expectedSha256 = detail.sha256,
        ).requireValid()
        val route = PhoneGpsRouteJson.routeFromJson(detail.bodyJson)
        // A body returned under one route's id cannot carry another route's identity or name.
        require(
            route.routeUuid == detail.routeUuid &&
                route.fieldId == detail.fieldId &&
                route.name == detail.name
        ) { "线路摘要与固定正文不一致" }
        return PinnedPhoneGpsRoute(
            id = detail.id,
            routeUuid = detail.routeUuid,
            version = detail.version,
            sha256 = detail.sha256,
            bodyJson = detail.bodyJson,
            route = route,
        )
    }

    override suspend fun submitUsage(
        event: PhoneGpsUsageEvent,
    ): PhoneGpsUsageReceipt {
        requirePhoneGpsUuid(event.usageEventId)
        requirePhoneGpsUuid(event.routeUuid)
        require(event.routeVersion > 0)
        require(event.routeSha256.matches(Regex("^[0-9a-f]{64}$")))
        require(event.startedAtMs > 0L)
        // The event is only sent once it passes the checks above, and the receipt must confirm
        // acceptance and echo the same usageEventId.
        val receipt = api.usage(event).requireData()
        require(
            receipt.accepted &&
                receipt.usageEventId == event.usageEventId &&
                receipt.useCount >= 0L
        ) { "线路使用事件回执无效" }
        return receipt
    }

    /**
     * Unlike pinnedRoute, this also requires schemaVersion 3 and non-negative distance and use
     * count.
     */
    private fun requireExamSummary(summary: PhoneGpsRouteSummary) {
        require(
            summary.id > 0L &&
                summary.fieldId > 0L &&
                summary.version > 0
        )
        requirePhoneGpsUuid(summary.routeUuid)
        require(summary.status == "published" && summary.examReady)
        require(summary.productLine == "phone_gps")
        require(
            summary.schemaKind == "km3_phone_gps_route" &&
                summary.schemaVersion == 3
        )
        require(
            summary.coordSys == "wgs84" &&
                summary.sha256.matches(Regex("^[0-9a-f]{64}$"))
        )
        require(summary.distanceMeters >= 0.0 && summary.useCount >= 0L)
    }
}
