/*
 * Checks, against the request body the server records, that the SDK's targeting and privacy
 * setters reach the ad request, that the CCPA string is exposed only while CCPA applies, and how
 * AdRequestFactory fills its defaults. Each test clears SDK state and initializes again;
 * requestBody fetches through the repository, then reads back the recorded /v1/ad request as JSON.
 */
package com.mireza.sdk

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mireza.sdk.bridge.data.UserAgeGroup
import com.mireza.sdk.bridge.data.UserGender
import com.mireza.sdk.bridge.data.UserGeoLocation
import com.mireza.sdk.network.data.Gender
import com.mireza.sdk.network.data.UserMetaData
import com.mireza.sdk.network.factory.AdRequestFactory
import com.mireza.sdk.network.utils.UserDataManager
import com.mireza.sdk.ui.repo.AdFetchStrategy
import com.mireza.sdk.ui.repo.fetchAd
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdRequestTest {

    // The SDK keeps the application it was first initialized with; Robolectric makes one per test.
    private val context get() = AdPlayXSDK.getAdRepository().context

    @Before
    fun setUp() {
        // Cleared first, so values set by an earlier test can't leak into this one's request.
        resetSdkState()
        initializeSdk()
    }

    private fun requestBody(): JsonObject {
        // runBlocking waits for the fetch, so the request has been sent before its body is read.
        runBlocking { AdPlayXSDK.getAdRepository().fetchAd(AdFetchStrategy.NETWORK_FIRST, UserDataManager.getUserMetaData()) }
        return JsonParser.parseString(awaitRequest("/v1/ad").body.readUtf8()).asJsonObject
    }

    @Test
    fun targetingAndConsentSettersReachTheAdRequest() {
        AdPlayXSDK.setUserGeoLocation(UserGeoLocation(latitude = 52.5, longitude = 13.4))
        AdPlayXSDK.setGender(UserGender.FEMALE)
        AdPlayXSDK.setAge("30")
        AdPlayXSDK.setCoppaValue(1)
        AdPlayXSDK.setAdRequestWithTestFlag(1)
        AdPlayXSDK.setGDPRConsentString(context, "tcf-consent")
        AdPlayXSDK.setGDPRApplicable(context, true)
        AdPlayXSDK.setCCPAConsentString(context, "1YNN")
        AdPlayXSDK.setCCPAApplicable(context, true)
        AdPlayXSDK.setUserLocation("Munich", "Bavaria", "DE")
        AdPlayXSDK.setAgeGroup(UserAgeGroup.BETWEEN_25_AND_34)
        AdPlayXSDK.setIsAgeRestricted(true)
        AdPlayXSDK.setCustomData("level", "7")

        val body = requestBody()
        val geo = body.getAsJsonObject("device").getAsJsonObject("geo")
        assertEquals(52.5, geo["lat"].asDouble, 0.0)
        assertEquals(13.4, geo["lon"].asDouble, 0.0)
        val userExt = body.getAsJsonObject("user").getAsJsonObject("ext")
        assertEquals("F", userExt["gender"].asString)
        // The expected year comes from Calendar, so the check holds in whichever year it runs; age
        // "30" maps to the current year minus 30.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 30, userExt["yob"].asInt)
        assertEquals("tcf-consent", userExt["consent"].asString)
        val regs = body.getAsJsonObject("regs")
        assertEquals(1, regs["coppa"].asInt)
        // GDPR applicable true is sent as 1, and the CCPA string goes out as us_privacy while CCPA
        // applies.
        assertEquals(1, regs.getAsJsonObject("ext")["gdpr"].asInt)
        assertEquals("1YNN", regs.getAsJsonObject("ext")["us_privacy"].asString)
        // The test flag set above comes back as the top-level test field.
        assertEquals(1, body["test"].asInt)

        // The setters the request format doesn't carry are kept for the SDK.
        val kept = UserDataManager.getUserMetaData()
        assertEquals(listOf("Munich", "Bavaria", "DE"), kept.userLocation.let { listOf(it?.city, it?.state, it?.country) })
        assertEquals("BETWEEN_25_AND_34", kept.ageGroup?.name)
        assertEquals(true, kept.isAgeRestricted)
        assertEquals(mapOf("level" to "7"), kept.databag)
    }

    @Test
    fun usPrivacyIsSentOnlyWhileCcpaApplies() {
        // A consent string set while CCPA doesn't apply is stored but not exposed; turning CCPA on
        // reveals it, and turning it off again drops the us_privacy key from the request
        // altogether.
        AdPlayXSDK.setCCPAApplicable(context, false)
        AdPlayXSDK.setCCPAConsentString(context, "1YNN")
        assertNull(UserDataManager.getUserMetaData().usPrivacySetting)
        AdPlayXSDK.setCCPAApplicable(context, true)
        assertEquals("1YNN", UserDataManager.getUserMetaData().usPrivacySetting)
        AdPlayXSDK.setCCPAApplicable(context, false)
        assertFalse(requestBody().getAsJsonObject("regs").getAsJsonObject("ext").has("us_privacy"))
    }

    @Test
    fun factoryMapsGenderAgeAndGdprFlag() {
        fun request(metaData: UserMetaData) =
            AdRequestFactory.createAdRequest(context, metaData, null, "1.0.0")

        // Each Gender value maps to its one-letter code, and a null gender stays null.
        assertEquals(listOf("M", "F", "O", null), listOf(Gender.MALE, Gender.FEMALE, Gender.OTHERS, null)
            .map { request(UserMetaData(gender = it)).user.ext.gender })
        // A non-numeric or missing age yields no year of birth.
        assertNull(request(UserMetaData(age = "thirty")).user.ext.yearOfBirth)
        assertNull(request(UserMetaData()).user.ext.yearOfBirth)
        // With empty metadata, the GDPR flag is 0, the advertising id is "unknown" and the
        // latitude is 0.0.
        assertEquals(0, request(UserMetaData()).regs.ext.isGdprApplicable)
        assertEquals("unknown", request(UserMetaData()).device.advertisingId)
        assertEquals(0.0, request(UserMetaData()).device.geo.latitude, 0.0)
    }
}
