package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

/**
 * Extension object for app-specific information.
 * This class holds display manager-related details, such as the name and version.
 */
data class AppExt(
    /**
     * The name of the display manager.
     */
    @SerializedName("displaymanager")
    val displayManager: String, // Name of the display manager

    /**
     * The version of the display manager.
     */
    @SerializedName("displaymanagerver")
    val displayManagerVersion: String // Display manager version
)
