/*
 * Declares the SDK's Retrofit calls as suspend functions. The leading slash resolves the two fixed
 * paths from the base URL's host root; fetchHtml takes a full URL and needs a converter that
 * yields a String.
 */
package com.mireza.sdk.network.interfaces

import com.mireza.sdk.network.data.AdConfigResponse
import com.mireza.sdk.network.data.AdRequest
import com.mireza.sdk.network.data.AdResponse

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

internal interface AdServingApi {

    @POST("/v1/ad")
    suspend fun requestAd(
        @Query("appToken") appToken: String,
        @Body request: AdRequest
    ): AdResponse

    @GET("/gameplay/config")
    suspend fun getHostConfig(
        @Query("appToken") appToken: String,
        @Query("bundle") bundle: String,
        @Query("language") language: String
    ): AdConfigResponse

    @GET
    suspend fun fetchHtml(@Url url: String): String
}
