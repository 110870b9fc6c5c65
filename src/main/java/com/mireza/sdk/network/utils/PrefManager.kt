/*
 * Keeps privacy consent values in one private SharedPreferences file: the TCF consent string, the
 * GDPR flag, the US privacy string and the CCPA flag. Each getter and setter pair reads or writes
 * one key. Every method goes through the application context, so any Context passed in reaches the
 * same file. UserDataManager wraps these for the rest of the SDK.
 */
package com.mireza.sdk.network.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

internal object PrefManager {

    private const val IAB_PREFS_NAME = "IABTCF_Preferences"
    private const val KEY_TC_STRING = "IABTCF_TCString"
    /**
     * Stored as an int rather than a boolean, 1 for applies and 0 otherwise.
     */
    private const val KEY_GDPR_APPLIES = "IABTCF_gdprApplies"
    private const val KEY_US_PRIVACY = "IABUSPrivacy_String"
    /**
     * Unlike the other three keys, this one is stored as a boolean.
     */
    private const val KEY_CCPA_APPLIES = "ccpaApplies"

    /**
     * Retrieves the TCF consent string stored in SharedPreferences.
     */
    fun getConsentString(context: Context): String? {
        val appContext = context.applicationContext
        val prefs: SharedPreferences = appContext.getSharedPreferences(IAB_PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_TC_STRING, null)
    }

    fun setConsentString(context: Context, consentString: String) {
        val appContext = context.applicationContext
        val prefs: SharedPreferences = appContext.getSharedPreferences(IAB_PREFS_NAME, Context.MODE_PRIVATE)
        // edit without commit = true applies the change asynchronously. The write returns before
        // it reaches disk, but later reads in this process see it at once.
        prefs.edit { putString(KEY_TC_STRING, consentString) }
    }

    /**
     * Checks whether GDPR applies to the current user.
     */
    fun isGdprApplies(context: Context): Boolean {
        val appContext = context.applicationContext
        val prefs: SharedPreferences = appContext.getSharedPreferences(IAB_PREFS_NAME, Context.MODE_PRIVATE)
        // Only a stored 1 counts; a missing key defaults to 0, so GDPR reads as not applying until
        // it is set.
        return prefs.getInt(KEY_GDPR_APPLIES, 0) == 1
    }

    fun setGdprApplies(context: Context, applies: Boolean) {
        val appContext = context.applicationContext
        val prefs: SharedPreferences = appContext.getSharedPreferences(IAB_PREFS_NAME, Context.MODE_PRIVATE)
        val value = if (applies) 1 else 0
        prefs.edit { putInt(KEY_GDPR_APPLIES, value) }
    }

    fun getUsPrivacyString(context: Context): String? {
        val prefs = context.applicationContext.getSharedPreferences(IAB_PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getString(KEY_US_PRIVACY, null)
    }

    fun setUsPrivacyString(context: Context, usPrivacy: String) {
        val prefs = context.applicationContext.getSharedPreferences(IAB_PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit { putString(KEY_US_PRIVACY, usPrivacy) }
    }

    fun isCcpaApplies(context: Context): Boolean {
        val prefs = context.applicationContext.getSharedPreferences(IAB_PREFS_NAME, Context.MODE_PRIVATE)
        return prefs.getBoolean(KEY_CCPA_APPLIES, false)
    }

    fun setCcpaApplies(context: Context, applies: Boolean) {
        val prefs = context.applicationContext.getSharedPreferences(IAB_PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit { putBoolean(KEY_CCPA_APPLIES, applies) }
    }
}
