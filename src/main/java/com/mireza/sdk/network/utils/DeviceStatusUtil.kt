/*
 * Reads current device state as plain integers and strings for the ad request's device block:
 * night mode, airplane mode, battery level with charging and power-saver flags, and a local IPv4
 * address. Each reading is taken fresh on every call, and missing values fall back to fixed
 * defaults.
 */
package com.mireza.sdk.network.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings

object DeviceStatusUtil {
    fun getDarkModeStatus(context: Context): Int {
        val uiMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Only UI_MODE_NIGHT_YES yields 1; NO and an undefined night mode both yield 0.
        return when (uiMode) {
            Configuration.UI_MODE_NIGHT_NO -> 0
            Configuration.UI_MODE_NIGHT_YES -> 1
            else -> 0
        }
    }

    fun getAirplaneModeStatus(context: Context): Int {
        val airplaneMode = Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.AIRPLANE_MODE_ON,
            0
        )
        return if (airplaneMode != 0) 1 else 0
    }

    fun getBatteryInfo(context: Context): Triple<Int, Int, Int> {
        val intentFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        // A null receiver registers nothing and just returns the last sticky battery broadcast, or
        // null if there is none, so nothing needs unregistering.
        val batteryStatus = context.registerReceiver(null, intentFilter)

        val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        // Dividing by a float keeps the fraction before the cast: level 45 of scale 200 gives 22,
        // where integer division would give 0.
        val batteryPct = if (level != -1 && scale != -1) {
            (level / scale.toFloat() * 100).toInt()
        } else {
            50
        }
        val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging; every other status, including the -1 default, counts
        // as not charging.
        val isCharging = when (status) {
            BatteryManager.BATTERY_STATUS_CHARGING,
            BatteryManager.BATTERY_STATUS_FULL -> 1

            else -> 0
        }

        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val isPowerSaver = if (powerManager.isPowerSaveMode) 1 else 0

        return Triple(batteryPct, isCharging, isPowerSaver)
    }

    fun getIpAddress(): String {
        try {
            val interfaces = java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = java.util.Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress && addr is java.net.Inet4Address) {
                        return addr.hostAddress ?: "127.0.0.1"
                    }
                }
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
        return "127.0.0.1"
    }
}
