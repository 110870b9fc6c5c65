package com.mireza.sdk.network.interceptors

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Adds the app token, once ApiClient has been given one, as a bearer Authorization header.
 */
object AuthInterceptor : Interceptor {

    @Volatile
    var authToken: String? = null

    override fun intercept(chain: Interceptor.Chain): Response {
        // With no token yet, the request goes out unchanged and carries no Authorization header.
        val token = authToken ?: return chain.proceed(chain.request())
        val request = chain.request().newBuilder()
            .header("Authorization", "Bearer $token")
            .build()
        return chain.proceed(request)
    }
}
