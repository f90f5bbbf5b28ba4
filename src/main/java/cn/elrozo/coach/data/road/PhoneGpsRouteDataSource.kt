/*
 * Gives callers route data as plain results instead of API envelopes; submit takes the editable
 * route together with its canonical JSON text.
 */
package cn.elrozo.coach.data.road

/**
 * Data source for KM3 phone GPS routes.
 */
interface PhoneGpsRouteDataSource {
    suspend fun loadVoiceTemplates(): List<PhoneGpsVoiceTemplate>
    suspend fun listPublished(fieldId: Long? = null): List<PhoneGpsRouteSummary>
    suspend fun detail(id: Long): PhoneGpsRouteDetail
    suspend fun submit(editableRoute: PhoneGpsEditableRoute, canonicalJson: String): PhoneGpsRouteSubmitResult
    suspend fun deleteRoute(id: Long, routeUuid: String, expectedVersion: Int)
}
