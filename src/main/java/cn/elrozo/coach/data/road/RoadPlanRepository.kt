/*
 * Thin suspend wrapper over RoadPlanApi that unwraps every response with requireData, so callers
 * receive payloads directly.
 */
package cn.elrozo.coach.data.road

class RoadPlanRepository(private val api: RoadPlanApi) {
    suspend fun list(subject: Int? = null, status: String? = null): List<RoadPlanSummary> =
        api.list(subject, status).requireData()

    suspend fun create(request: RoadPlanCreateRequest): RoadPlanCreated = api.create(request).requireData()

    suspend fun detail(id: Long): RoadPlanDetail = api.detail(id).requireData()

    suspend fun save(request: RoadPlanSaveRequest): RoadPlanWriteResult = api.save(request).requireData()

    suspend fun edit(request: RoadPlanEditRequest): RoadPlanWriteResult = api.edit(request).requireData()

    /**
     * The id and version travel in the request body, and only the returned id is kept.
     */
    suspend fun delete(id: Long, version: Int): Long =
        api.delete(RoadPlanDeleteRequest(id, version)).requireData().id
}
