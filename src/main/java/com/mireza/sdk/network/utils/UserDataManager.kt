/*
 * Holds the SDK's current user metadata as one replaceable UserMetaData value and routes consent
 * settings to PrefManager. Every metadata setter takes the lock, builds a copy with one field
 * changed and swaps it in. getUserMetaData reads the volatile field without locking, so readers
 * get a whole snapshot. The GDPR consent methods only touch preferences, but the two CCPA setters
 * also copy the effective US privacy string into the metadata, where it reaches the request's regs
 * block. clear resets the metadata alone and leaves stored consent untouched.
 */
package com.mireza.sdk.network.utils

import android.content.Context

import androidx.annotation.GuardedBy

import com.mireza.sdk.bridge.data.UserAgeGroup
import com.mireza.sdk.bridge.data.UserGender
import com.mireza.sdk.bridge.data.UserGeoLocation
import com.mireza.sdk.bridge.data.UserLoc
import com.mireza.sdk.network.data.AgeGroup
import com.mireza.sdk.network.data.Gender
import com.mireza.sdk.network.data.GeoLocation
import com.mireza.sdk.network.data.UserLocation
import com.mireza.sdk.network.data.UserMetaData

internal object UserDataManager {
    private val lock = Any()

    @Volatile
    @GuardedBy("lock")
    private var userMetaData: UserMetaData = UserMetaData()

    fun getUserMetaData(): UserMetaData = userMetaData

    fun setUserLocation(location: UserLoc) {
        synchronized(lock) {
            val userLocation = UserLocation(
                state = location.state,
                city = location.city,
                country = location.country
            )
            userMetaData = userMetaData.copy(userLocation = userLocation)
        }
    }

    fun setGender(gender: UserGender) {
        synchronized(lock) {
            val networkGender = when (gender) {
                UserGender.MALE -> Gender.MALE
                UserGender.FEMALE -> Gender.FEMALE
                UserGender.OTHER -> Gender.OTHERS
            }
            userMetaData = userMetaData.copy(gender = networkGender)
        }
    }

    fun setAge(age: String) {
        synchronized(lock) {
            userMetaData = userMetaData.copy(age = age)
        }
    }

    fun setCoppaEnabled(isCoppaEnabled: Int) {
        synchronized(lock) {
            userMetaData = userMetaData.copy(coppaValue = isCoppaEnabled)
        }
    }

    fun setAgeGroup(ageGroup: UserAgeGroup) {
        synchronized(lock) {
            // Maps by enum name, so each UserAgeGroup name must also exist in AgeGroup. An
            // unmatched name makes valueOf throw IllegalArgumentException and leaves the metadata
            // unchanged.
            val networkAgeGroup = AgeGroup.valueOf(ageGroup.name)
            userMetaData = userMetaData.copy(ageGroup = networkAgeGroup)
        }
    }

    fun setUserTestParam(testParam: Int) {
        synchronized(lock) {
            userMetaData = userMetaData.copy(testParam = testParam)
        }
    }

    fun setUserGeoLocation(geoLocation: UserGeoLocation) {
        synchronized(lock) {
            val location = GeoLocation(
                lat = geoLocation.latitude,
                long = geoLocation.longitude
            )
            userMetaData = userMetaData.copy(geoLocation = location)
        }
    }

    fun setIsAgeRestricted(isRestricted: Boolean) {
        synchronized(lock) {
            userMetaData = userMetaData.copy(isAgeRestricted = isRestricted)
        }
    }

    fun setCustomData(key: String, value: String) {
        synchronized(lock) {
            // Copies the current map, or an empty one when it is null, before adding. A snapshot
            // already handed out keeps its old databag, and a repeated key overwrites its earlier
            // value.
            val databag = userMetaData.databag.orEmpty().toMutableMap()
            databag[key] = value
            userMetaData = userMetaData.copy(databag = databag)
        }
    }

    fun setGDPRConsent(context: Context, consentString: String) {
        PrefManager.setConsentString(context, consentString)
    }

    fun getGDPRConsent(context: Context): String? {
        return PrefManager.getConsentString(context)
    }

    fun getGDPRApplicable(context: Context): Boolean {
        return PrefManager.isGdprApplies(context)
    }

    fun setGDPRApplicable(context: Context, isGDPRApplicable: Boolean) {
        PrefManager.setGdprApplies(context, isGDPRApplicable)
    }

    fun setCCPAConsentString(context: Context, consentString: String) {
        // The preference is written before the refresh so that updateUsPrivacySetting reads the
        // new value.
        PrefManager.setUsPrivacyString(context, consentString)
        updateUsPrivacySetting(context)
    }

    fun setIfCCPAApplicable(context: Context, isCCPAApplicable: Boolean) {
        PrefManager.setCcpaApplies(context, isCCPAApplicable)
        updateUsPrivacySetting(context)
    }

    /**
     * The request carries the stored US privacy string only while CCPA applies.
     */
    private fun updateUsPrivacySetting(context: Context) {
        synchronized(lock) {
            // For example, a stored string with ccpaApplies false gives null, and no stored string
            // gives null whatever the flag.
            val usPrivacy = PrefManager.getUsPrivacyString(context)?.takeIf { PrefManager.isCcpaApplies(context) }
            userMetaData = userMetaData.copy(usPrivacySetting = usPrivacy)
        }
    }

    fun clear() {
        synchronized(lock) {
            userMetaData = UserMetaData()
        }
    }
}
