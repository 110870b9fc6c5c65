/*
 * Integer error codes for ad load failures, held as compile-time constants.
 */
package com.mireza.sdk.interfaces

object AdLoadError {
    const val NO_FILL = 1
    const val NETWORK_ERROR = 2
    const val INTERNAL_ERROR = 3
}
