/*
 * Plain holder for a CCPA consent string.
 */
package com.mireza.sdk.network.data

data class CCPADetails(val ccpaConsentString: String)
