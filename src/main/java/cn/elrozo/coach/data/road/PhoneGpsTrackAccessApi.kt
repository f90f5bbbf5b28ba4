/*
 * Retrofit endpoint that fetches track-access status wrapped in an ApiEnvelope.
 */
package cn.elrozo.coach.data.road

import cn.elrozo.coach.data.network.ApiEnvelope

import retrofit2.http.GET

interface PhoneGpsTrackAccessApi {
    @GET("km3-route/track-access")
    suspend fun check(): ApiEnvelope<PhoneGpsTrackAccessResponse>
}
