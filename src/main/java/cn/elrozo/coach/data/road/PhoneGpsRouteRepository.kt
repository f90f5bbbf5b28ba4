/*
 * Wraps a remote route API behind a data-source interface: each call unwraps the response with
 * requireData and checks the payload before returning it. Listing accepts a bare JSON array or an
 * object holding one under "items" or "list", parses it with the shared Gson and checks every
 * summary. Submission hashes and validates the canonical JSON, confirms it matches the edited
 * route, then checks that the server echoed the same uuid and digest, a published status and a
 * higher version. Detail and delete also check identifiers going in and coming back.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.data.network.ApiException
import com.google.gson.reflect.TypeToken

class PhoneGpsRouteRepository(
    private val api: PhoneGpsRouteApi,
) : PhoneGpsRouteDataSource {

    override suspend fun loadVoiceTemplates(): List<PhoneGpsVoiceTemplate> {
        val data = api.voiceTemplates().requireData()
        // An empty template list is raised as an ApiException with code 200, so callers handle it
        // the same way as a server error.
        if (data.items.isEmpty()) throw ApiException(200, "\u624b\u673a GPS \u9ed8\u8ba4\u8bed\u97f3\u6a21\u677f\u4e3a\u7a7a")
        return data.items
    }

    override suspend fun listPublished(fieldId: Long?): List<PhoneGpsRouteSummary> {
        val element = api.list(status = "published", fieldId = fieldId).requireData()
        val array = when {
            element.isJsonArray -> element.asJsonArray
            // "items" is tried before "list". A non-array value under either key is ignored, and
            // if neither key holds an array, the elvis below throws.
            element.isJsonObject -> element.asJsonObject.get("items")
                ?.takeIf { it.isJsonArray }
                ?.asJsonArray
                ?: element.asJsonObject.get("list")
                    ?.takeIf { it.isJsonArray }
                    ?.asJsonArray
            else -> null
        } ?: throw ApiException(200, "\u624b\u673a GPS \u6b63\u5f0f\u7ebf\u8def\u5217\u8868\u683c\u5f0f\u9519\u8bef")
        val type = object : TypeToken<List<PhoneGpsRouteSummary>>() {}.type
        // A JSON null parses to null and becomes an empty list. Any summary that fails
        // requireSummary throws IllegalArgumentException and aborts the whole list.
        return (PhoneGpsRouteJson.gson.fromJson<List<PhoneGpsRouteSummary>>(array, type) ?: emptyList())
            .onEach(::requireSummary)
    }

    override suspend fun detail(id: Long): PhoneGpsRouteDetail {
        require(id > 0)
        return api.detail(id).requireData().also(::requireDetail)
    }

    override suspend fun submit(editableRoute: PhoneGpsEditableRoute, canonicalJson: String): PhoneGpsRouteSubmitResult {
        // The digest is computed locally from the exact string that is sent, so validation, the
        // request and the response check all use the same value.
        val sha256 = Km3JsonCanonicalizer.sha256(canonicalJson)
        PhoneGpsRouteValidator.validateCanonicalJson(canonicalJson, sha256).requireValid()
        val route = PhoneGpsRouteJson.routeFromJson(canonicalJson)
        // Only the editable name is trimmed, so "A " in the editor matches "A" in the body.
        require(route.routeUuid == editableRoute.routeUuid && route.fieldId == editableRoute.fieldId &&
            route.name == editableRoute.name.trim()) { "\u7ebf\u4e0a\u7ebf\u8def\u6b63\u6587\u4e0e\u5f53\u524d\u7f16\u8f91\u5185\u5bb9\u4e0d\u4e00\u81f4" }
        val request = PhoneGpsRouteSubmitRequest(
            routeUuid = route.routeUuid,
            expectedVersion = editableRoute.serverVersion,
            fieldId = route.fieldId,
            name = route.name,
            bodyJson = canonicalJson,
            sha256 = sha256,
        )
        val result = api.submit(request).requireData()
        require(result.routeUuid == route.routeUuid && result.sha256 == sha256 &&
            result.status == "published") { "\u670d\u52a1\u7aef\u6b63\u5f0f\u7ebf\u8def\u6458\u8981\u4e0d\u4e00\u81f4" }
        // Guards optimistic concurrency. For example, an edit based on version 3 requires the
        // server to return version 4 or higher.
        require(result.version > editableRoute.serverVersion) { "\u670d\u52a1\u7aef\u7248\u672c\u672a\u9012\u589e" }
        return result
    }

    override suspend fun deleteRoute(id: Long, routeUuid: String, expectedVersion: Int) {
        require(id > 0 && expectedVersion > 0)
        requirePhoneGpsUuid(routeUuid)
        val result = api.deleteRoute(PhoneGpsRouteDeleteRequest(id, routeUuid, expectedVersion)).requireData()
        require(result.deleted && result.id == id && result.routeUuid == routeUuid) { "\u670d\u52a1\u7aef\u7ebf\u8def\u5220\u9664\u7ed3\u679c\u65e0\u6548" }
    }

    private fun requireSummary(summary: PhoneGpsRouteSummary) {
        require(summary.id > 0 && summary.fieldId > 0 && summary.version > 0)
        requirePhoneGpsUuid(summary.routeUuid)
        require(summary.productLine == "phone_gps")
        require(summary.schemaKind == "km3_phone_gps_route" && summary.schemaVersion == 3)
        require(summary.coordSys == "wgs84")
        require(summary.status in setOf("published", "withdrawn"))
        // SHA-256 digest as 64 lowercase hex characters
        require(Regex("^[0-9a-f]{64}$").matches(summary.sha256))
    }

    private fun requireDetail(detail: PhoneGpsRouteDetail) {
        require(detail.id > 0 && detail.fieldId > 0 && detail.version > 0)
        requirePhoneGpsUuid(detail.routeUuid)
        require(detail.productLine == "phone_gps")
        require(detail.schemaKind == "km3_phone_gps_route" && detail.schemaVersion == 3)
        require(detail.coordSys == "wgs84")
        // Here the body is checked against its digest through the validator, unlike summaries,
        // where the sha256 format is checked with a regex.
        PhoneGpsRouteValidator.validateCanonicalJson(detail.bodyJson, detail.sha256).requireValid()
    }
}
