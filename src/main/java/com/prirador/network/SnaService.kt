/*
 * Retrofit GET to a URL passed whole on each call, with a JSONObject body.
 */
package com.prirador.network

import org.json.JSONObject

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

internal interface SnaService {
    @GET
    suspend fun requestSna(@Url url: String): Response<JSONObject>
}
