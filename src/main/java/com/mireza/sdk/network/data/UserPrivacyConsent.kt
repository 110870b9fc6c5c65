/*
 * Groups GDPR, CCPA and other consent details; each defaults to null.
 */
package com.mireza.sdk.network.data

data class UserPrivacyConsent(
    val gdprDetails: GDPRDetails? = null,
    val ccpaDetails: CCPADetails? = null,
    val othersInfo: String? = null
)
