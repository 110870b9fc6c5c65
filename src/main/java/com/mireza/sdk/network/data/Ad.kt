package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

/**
 * Represents an individual ad with its assets, beacons, and metadata.
 */
internal data class Ad(
    /**
     * The asset group ID associated with the ad.
     */
    @SerializedName("assetgroupid")
    val assetGroupId: Int,

    /**
     * List of assets for the ad.
     */
    @SerializedName("assets")
    val assets: List<Asset>,

    /**
     * List of beacons for the ad.
     */
    @SerializedName("beacons")
    val beacons: List<Beacon>,

    /**
     * Metadata for the ad.
     */
    @SerializedName("meta")
    val meta: List<Meta>
)
