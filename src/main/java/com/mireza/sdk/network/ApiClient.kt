package com.mireza.sdk.network

import android.util.Log
import com.mireza.sdk.network.interceptors.AuthInterceptor
import com.mireza.sdk.network.interfaces.AdServingApi
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ApiClient {

    private const val BASE_URL = "https://api.ads-backend.example/"

    /**
     * The system property mireza.sdk.baseUrl, when set before the first request, points the SDK
     * at another ad server, such as a local stand-in.
     */
    private val baseUrl: String
        get() = System.getProperty("mireza.sdk.baseUrl") ?: BASE_URL

    /**
     * Built once on first access and shared by every Retrofit call. Interceptors run in insertion
     * order, so logging sees requests after AuthInterceptor has changed them.
     */
    val okHttpClient: OkHttpClient by lazy {
        val logging = HttpLoggingInterceptor()
        // Requests and responses are logged only where the ApiClient tag is enabled for debug
        // logging, and never with the auth token; BODY then logs whole bodies, including VAST XML.
        logging.redactHeader("Authorization")
        logging.level = if (Log.isLoggable("ApiClient", Log.DEBUG)) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

        OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor)
            .addInterceptor(logging)
            .connectTimeout(45, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .writeTimeout(45, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The scalars converter is registered before Gson so String responses stay raw text instead of
     * being parsed as JSON.
     */
    internal val instance: AdServingApi by lazy {
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(ScalarsConverterFactory.create()) // Support raw string responses (e.g., VAST XML)
            .addConverterFactory(GsonConverterFactory.create())    // Support JSON responses
            .build()

        retrofit.create(AdServingApi::class.java)
    }

    /**
     * Initialize the API client with the app token.
     */
    fun initialize(token: String) {
        // Only updates the interceptor's token; the lazily built client is not rebuilt, so a new
        // token applies to later requests.
        AuthInterceptor.authToken = token
    }

    /**
     * Get the current app token
     */
    fun getAppToken(): String? = AuthInterceptor.authToken
}
