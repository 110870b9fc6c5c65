/*
 * Lists three gender choices; ordinals run 0 to 2 in declared order.
 */
package com.mireza.sdk.network.data

public enum class Gender {
    MALE, FEMALE, OTHERS
}
