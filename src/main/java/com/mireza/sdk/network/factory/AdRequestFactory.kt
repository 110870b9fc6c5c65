/*
 * Assembles the body of a single ad request from three sources: the UserMetaData snapshot and
 * advertising id passed in by the caller, live device and screen state read through
 * DeviceStatusUtil and the Android display and locale APIs, and the GDPR consent values that
 * UserDataManager reads from stored preferences. createAdRequest is the only entry point. It fills
 * the device, app, user and regs sections in turn and hands the three extension blocks to private
 * helpers. The factory keeps no state between calls, so each request reflects the device and
 * preferences at the moment it is built.
 */
package com.mireza.sdk.network.factory

import android.content.Context
import android.content.res.Configuration
import android.os.Build

import com.mireza.sdk.network.data.AdRequest
import com.mireza.sdk.network.data.App
import com.mireza.sdk.network.data.AppExt
import com.mireza.sdk.network.data.Device
import com.mireza.sdk.network.data.DeviceExt
import com.mireza.sdk.network.data.Gender
import com.mireza.sdk.network.data.Geo
import com.mireza.sdk.network.data.Regs
import com.mireza.sdk.network.data.RegsExt
import com.mireza.sdk.network.data.User
import com.mireza.sdk.network.data.UserExt
import com.mireza.sdk.network.data.UserMetaData
import com.mireza.sdk.network.utils.DeviceStatusUtil
import com.mireza.sdk.network.utils.UserDataManager

import java.util.Calendar
import java.util.Locale
import java.util.UUID

internal object AdRequestFactory {

    private const val SDK_NAME = "mireza"
    private const val SDK_OS = "Android"

    fun createAdRequest(
        context: Context,
        userMetaData: UserMetaData,
        gaid: String?,
        sdkVersion: String
    ): AdRequest {
        // Device and app fields come from the application context. The user and regs helpers get
        // the caller's context, which PrefManager turns into the application context before it
        // reads preferences.
        val appContext = context.applicationContext
        val displayMetrics = appContext.resources.displayMetrics

        // Each call draws a fresh random id. Missing inputs fall back rather than fail: no
        // http.agent property gives an empty user agent, no geoLocation gives latitude and
        // longitude 0.0, and a null gaid is sent as "unknown".
        return AdRequest(
            id = UUID.randomUUID().toString(),
            device = Device(
                userAgent = System.getProperty("http.agent") ?: "",
                ipAddress = DeviceStatusUtil.getIpAddress(),
                os = SDK_OS,

                osVersion = Build.VERSION.RELEASE,
                make = Build.MANUFACTURER,
                model = Build.MODEL,
                deviceType = 4,
                height = displayMetrics.heightPixels,
                width = displayMetrics.widthPixels,
                pixelRatio = displayMetrics.density,
                language = Locale.getDefault().language,
                connectionType = 0,
                geo = Geo(
                    latitude = userMetaData.geoLocation?.lat ?: 0.0,
                    longitude = userMetaData.geoLocation?.long ?: 0.0
                ),
                advertisingId = gaid ?: "unknown",
                ext = createDeviceExt(appContext)
            ),
            app = App(
                bundle = appContext.packageName,
                ext = AppExt(displayManager = SDK_NAME, displayManagerVersion = sdkVersion)
            ),
            user = User(
                ext = createUserExt(context, userMetaData)
            ),
            regs = Regs(
                ext = createRegsExt(context, userMetaData),
                coppa = userMetaData.coppaValue
            ),
            test = userMetaData.testParam
        )
    }


    /**
     * yob is the current year less the age. Age that does not parse as an integer sends no yob
     * rather than failing the request; a null age also gives null.
     */
    private fun createUserExt(context: Context, userMetaData: UserMetaData): UserExt {
        return UserExt(
            consentString = UserDataManager.getGDPRConsent(context),
            yearOfBirth = try { userMetaData.age?.toInt()?.let { Calendar.getInstance().get(Calendar.YEAR) - it } } catch (e: NumberFormatException) { null },
            gender = when (userMetaData.gender) {
                // Gender is sent as one letter; a null gender falls to the else branch and sends
                // no gender.
                Gender.MALE -> "M"
                Gender.FEMALE -> "F"
                Gender.OTHERS -> "O"
                else -> null
            },
            keywords = null,
            email = null
        )
    }

    private fun createRegsExt(context: Context, userMetaData: UserMetaData): RegsExt {
        val gdprFlag = try {
            UserDataManager.getGDPRApplicable(context)
        } catch (e: NumberFormatException) {
            null
        }
        // Only a stored gdprApplies of true maps to 1; false and the null from the catch both map
        // to 0.
        val gdpr = if (gdprFlag == true) 1 else 0
        return RegsExt(
            isGdprApplicable = gdpr,
            usPrivacy = userMetaData.usPrivacySetting
        )
    }

    /**
     * Orientation is sent in the scro field as "landscape" or "portrait"; any other
     * orientation counts as portrait.
     */
    private fun createDeviceExt(context: Context): DeviceExt {
        val orientation = "landscape".takeIf {
            context.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        } ?: "portrait"
        // The Triple is unpacked by position, so this order must match the order getBatteryInfo
        // builds it in: percentage, charging flag, power-saver flag.
        val (batteryLevel, isCharging, batterySaver) = DeviceStatusUtil.getBatteryInfo(context)
        return DeviceExt(
            darkMode = DeviceStatusUtil.getDarkModeStatus(context),
            batteryLevel = batteryLevel,
            batterySaver = batterySaver,
            airplaneMode = DeviceStatusUtil.getAirplaneModeStatus(context),
            isCharging = isCharging,
            screenOrientation = orientation
        )
    }
}
