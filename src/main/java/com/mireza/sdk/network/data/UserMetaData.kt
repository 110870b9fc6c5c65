package com.mireza.sdk.network.data

/**
 * Class holding User details for MireZa SDK
 * @param [userLocation] [UserLocation] .
 * @param [geoLocation] [GeoLocation] .
 * @param [userPrivacyConsent] [UserPrivacyConsent] .It can contain information about GDPR, CCPA and other consent.
 * @param [age] [String] .User age.
 * @param [gender] [Gender] User gender.
 * @param [ageGroup] [AgeGroup] User age group.
 * @param [isAgeRestricted]  [Boolean] Flag indicating whether the user is age restricted.
 * @param [usPrivacySetting] [String] US Privacy String regarding consent information for CCPA
 * @param [databag] [Map] Map of user data as key-value pairs.
 * @param [coppaValue] [Int] COPPA flag for the request.
 * @param [testParam] [Int] Optional parameter to mark if ad request is genuine or is for testing purpose.
 */

data class UserMetaData(
    val userLocation: UserLocation? = null,
    val geoLocation: GeoLocation? = null,
    val userPrivacyConsent: UserPrivacyConsent? = null,
    val age: String? = null,
    val gender: Gender? = null,
    val ageGroup: AgeGroup? = null,
    val isAgeRestricted: Boolean = false,
    val usPrivacySetting: String? = null,
    val databag: Map<String, String>? = null,
    val coppaValue: Int = 0,
    val testParam: Int = 0
)
