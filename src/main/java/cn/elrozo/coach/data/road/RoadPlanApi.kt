/*
 * Declares the Retrofit endpoints for road plans: list and detail use GET query parameters, while
 * create, save, edit and delete send POST JSON bodies, and each wraps its payload in ApiEnvelope.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.data.network.ApiEnvelope
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface RoadPlanApi {
    /**
     * Retrofit leaves null subject or status out of the query, so calling with no arguments lists
     * without those filters.
     */
    @GET("road-plan/list")
    suspend fun list(
        @Query("subject") subject: Int? = null,
        @Query("status") status: String? = null,
    ): ApiEnvelope<List<RoadPlanSummary>>

    @GET("road-plan/detail")
    suspend fun detail(
        @Query("id") id: Long,
    ): ApiEnvelope<RoadPlanDetail>

    @POST("road-plan/create")
    suspend fun create(
        @Body request: RoadPlanCreateRequest,
    ): ApiEnvelope<RoadPlanCreated>

    @POST("road-plan/save")
    suspend fun save(
        @Body request: RoadPlanSaveRequest,
    ): ApiEnvelope<RoadPlanWriteResult>

    @POST("road-plan/edit")
    suspend fun edit(
        @Body request: RoadPlanEditRequest,
    ): ApiEnvelope<RoadPlanWriteResult>

    @POST("road-plan/delete")
    suspend fun delete(
        @Body request: RoadPlanDeleteRequest,
    ): ApiEnvelope<RoadPlanDeleted>
}
