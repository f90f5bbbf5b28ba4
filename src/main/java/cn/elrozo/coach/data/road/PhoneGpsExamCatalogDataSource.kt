/*
 * Exposes the exam catalog as suspend calls returning plain models rather than envelopes.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.road.PinnedPhoneGpsRoute

interface PhoneGpsExamCatalogDataSource {
    suspend fun directory(cityAdcode: String? = null, cityName: String? = null): PhoneGpsExamDirectory
    /**
     * The default body returns an empty list, so implementers need not support province lookup.
     */
    suspend fun provinceCities(provinceId: String? = null): List<PhoneGpsExamCity> = emptyList()
    suspend fun routes(fieldId: Long): List<PhoneGpsRouteSummary>
    suspend fun pinnedRoute(id: Long): PinnedPhoneGpsRoute
    suspend fun submitUsage(event: PhoneGpsUsageEvent): PhoneGpsUsageReceipt
}
