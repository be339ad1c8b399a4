/*
 * Supplies a device identifier. getIMEI returns a 15-digit random string that is created on the
 * first call and kept in preferences under "randomImei". Two private helpers read hardware
 * identifiers instead: one from TelephonyManager.deviceId and one through reflection on system
 * properties. Each helper swallows failures and returns empty results.
 */
package com.lorroria.channelsdk.util

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager
import java.lang.reflect.InvocationTargetException
import java.util.Random

object ImeiHelper {

    fun getIMEI(context: Context): String = getOrGenerateRandomImei(context)
}

/**
 * 获取IMEI/MEID
 */
@SuppressLint("HardwareIds")
private fun getImeiOrMeid(telephonyManager: TelephonyManager): String {
    return try {
        // Missing permission raises SecurityException, and that case and a null id both become "".
        telephonyManager.deviceId ?: ""
    } catch (e: SecurityException) {
        e.printStackTrace()
        ""
    }
}

/**
 * 生成随机的IMEI
 */
internal fun getOrGenerateRandomImei(context: Context): String {
    // loadPref returns "" when nothing is stored, so the first call falls into generation.
    var randomImei = context.loadPref("randomImei")

    if (randomImei.isBlank()) {
        val random = Random()
        val sb = StringBuilder()
        // Appends 15 digits from 0 to 9 each, so a leading zero is possible.
        while (sb.length < 15) {
            sb.append(random.nextInt(10))
        }

        randomImei = sb.toString()

        // Once saved, every later call returns the same value until the preferences are cleared.
        context.savePref("randomImei", randomImei)
    }

    return randomImei
}

/**
 * 通过系统属性获取IMEI/MEID
 */
@SuppressLint("HardwareIds", "PrivateApi")
private fun getImeiAndMeid(telephonyManager: TelephonyManager): Map<String, String> {
    val imeiMap = HashMap<String, String>()

    //直接获取可以获取双卡的imei
    try {
        // Looks up the hidden SystemProperties.get(key, default) through reflection, and
        // invoke(null, …) calls it statically.
        val c = Class.forName("android.os.SystemProperties")
        val get = c.getMethod("get", String::class.java, String::class.java)
        // The property may list several slots separated by commas. For example, "A,B" gives
        // imei1=A and imei2=B.
        val strImei = get.invoke(null, "ril.gsm.imei", "") as String
        val strMeid = get.invoke(null, "ril.cdma.meid", "") as String
        // meid is stored even when it is the empty default.
        imeiMap["meid"] = strMeid
        if (!strImei.isNullOrBlank()) {
            val devices = strImei.split(",")
            if (devices.isNotEmpty()) {
                imeiMap["imei1"] = devices[0]
                if (devices.size > 1) {
                    imeiMap["imei2"] = devices[1]
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // getDeviceId(int slot) exists only from Android M, hence the version check.
                    imeiMap["imei2"] = telephonyManager.getDeviceId(1) //imei2相当于在手机里面虚拟了另外一个手机卡,需要调用系统android6.0提供的api才能获取.
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                imeiMap["imei1"] = telephonyManager.getDeviceId(0)
                imeiMap["imei2"] = telephonyManager.getDeviceId(1)
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            imeiMap["imei1"] = telephonyManager.getDeviceId(0)
            imeiMap["imei2"] = telephonyManager.getDeviceId(1)
        }
    } catch (e: ClassNotFoundException) {
        e.printStackTrace()
    } catch (e: NoSuchMethodException) {
        e.printStackTrace()
    } catch (e: IllegalAccessException) {
        e.printStackTrace()
    } catch (e: InvocationTargetException) {
        e.printStackTrace()
    } catch (e: SecurityException) {
        e.printStackTrace()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return imeiMap
}
