package com.mireza.sdk.network.data

/**
 * Enum that represents different age groups.
 */
enum class AgeGroup {

    /**
     * Users below the age of 18.
     */
    BELOW_18,

    /**
     * Users between the ages of 18 and 20.
     */
    BETWEEN_18_AND_20,

    /**
     * Users between the ages of 21 and 24.
     */
    BETWEEN_21_AND_24,

    /**
     * Users between the ages of 25 and 34.
     */
    BETWEEN_25_AND_34,

    /**
     * Users between the ages of 35 and 55.
     */
    BETWEEN_35_AND_55,

    /**
     * Users above the age of 55.
     */
    ABOVE_55
}
