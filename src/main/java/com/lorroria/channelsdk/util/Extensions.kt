/*
 * Holds shared helpers for toasts, string preferences stored in one private file, JSON parsing
 * that yields null instead of throwing, typed JSON lookups, phone-number checks and hex MD5
 * digests.
 */
package com.lorroria.channelsdk.util

import android.content.Context
import android.widget.Toast
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest
import java.util.regex.Pattern

fun Context.toast(s: String) {
    Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}

/**
 * Returns "" both for a missing key and for a stored null, so callers cannot tell absent from
 * empty.
 */
fun Context.loadPref(key: String): String {
    // Every key shares this one preferences file.
    val pref = this.getSharedPreferences("ChannelSDKRalnozo_pref", Context.MODE_PRIVATE)
    if (pref != null) {
        return pref.getString(key, "") ?: ""
    }

    return ""
}

fun Context.savePref(key: String, value: String) {
    val pref = this.getSharedPreferences("ChannelSDKRalnozo_pref", Context.MODE_PRIVATE)
    // apply() writes asynchronously, but a following loadPref on the same preferences sees the new
    // value at once.
    pref?.edit()?.putString(key, value)?.apply()
}

/**
 * Null, blank or malformed text all yield null.
 */
fun String?.toJson(): JSONObject? =
    if (this.isNullOrBlank()) null
    else {
        try {
            JSONObject(this)
        } catch (e: JSONException) {
            null
        }
    }

fun String?.toJsonArray(): JSONArray? =
    if (this.isNullOrBlank()) null
    else {
        try {
            JSONArray(this)
        } catch (e: JSONException) {
            null
        }
    }

/**
 * Dispatches on the reified type. A missing key, an unsupported type or a value that cannot be
 * converted all give null, and only conversion failures print a stack trace.
 */
inline fun<reified T> JSONObject.getOrNull(k: String): T? {
    if (!this.has(k)) {
        return null
    }

    return try {
        when(T::class) {
            String::class -> this.getString(k)
            Int::class -> this.getInt(k)
            JSONObject::class -> this.getJSONObject(k)
            Boolean::class -> this.getBoolean(k)
            Double::class -> this.getDouble(k)
            // Float has no direct getter, so it reads a double and narrows it.
            Float::class -> this.getDouble(k).toFloat()
            Long::class -> this.getLong(k)
            JSONArray::class -> this.getJSONArray(k)
            else -> null
        } as T?
    }
    catch (e: JSONException) {
        e.printStackTrace()
        null
    }
}

fun String?.isPhoneNumber(): Boolean {

    if (this == null) {
        return false
    }

    // Accepts exactly 11 digits: a leading 1, then a digit from 3 to 9, then nine more. matches()
    // requires the whole string to fit, so spaces or a "+" prefix fail.
    val exp = "[1][3456789]\\d{9}"
    val p = Pattern.compile(exp)

    return p.matcher(this).matches()
}

/**
 * Each byte becomes two lowercase hex digits, giving a 32-character string.
 */
val ByteArray.md5: String
    get() = MessageDigest.getInstance("MD5")
        .digest(this)
        .joinToString("") {
            "%02x".format(it)
        }

/**
 * toByteArray() uses UTF-8, so the digest depends on that encoding.
 */
val String.md5: String
    get() = this.toByteArray().md5

// Logging is disabled.
fun log(s: String?) {}
