/*
 * Carries a consent string; applicability defaults to false when a caller omits it.
 */
package com.mireza.sdk.network.data

data class GDPRDetails(
    val consentString : String,
    val isGDPRApplicable : Boolean = false
)
