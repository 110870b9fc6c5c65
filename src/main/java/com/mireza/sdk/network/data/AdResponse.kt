package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

/**
 * Represents the response structure from the ad server.
 */
internal data class AdResponse(
    /**
     * Status of the ad response.
     */
    @SerializedName("status")
    val status: String,

    /**
     * The bid price of the ad (optional).
     */
    @SerializedName("bidprice")
    val bidPrice: Double?,

    /**
     * Currency of the bid (optional).
     */
    @SerializedName("bidcurrency")
    val bidCurrency: String?,

    /**
     * List of ads returned by the server (optional).
     */
    @SerializedName("ads")
    val ads: List<Ad>?,

    /**
     * Reason for an empty response (optional).
     */
    @SerializedName("reason")
    val reason: String?,

    /**
     * Error code for failed requests (optional).
     */
    @SerializedName("error_code")
    val errorCode: Int?,

    /**
     * Error message describing the reason for a failed request (optional).
     */
    @SerializedName("message")
    val message: String?
)
