/*
 * Retrofit call that POSTs a string map as the body to the events path.
 */
package com.prirador.network

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

internal interface EventService {
    @POST("events")
    suspend fun pushEvent(@Body map: Map<String, String?>): Response<Void>
}
