/*
 * Presents the signed-in user's fields as properties that read and write preferences on every
 * access, with no cached copy. Booleans are stored as the strings "true"/"false".
 */
package com.lorroria.channelsdk.util

import android.content.Context

/**
 * 太合用户数据类
 *
 */
class RalnozoUser(private val context: Context) {

    /**
     * 用户ID
     */
    var uid: String
        get() = context.loadPref("uid")
        set(value) {
            context.savePref("uid", value)
        }

    /**
     * 用户Token
     */
    var token: String
        get() = context.loadPref("token")
        set(value) {
            context.savePref("token", value)
        }

    /**
     * 是否为游客
     */
    var isVisitor: Boolean
        get() = context.loadPref("isVisitor") != "false"
        set(value) {
            // A missing key makes isVisitor read as true, because its getter only rejects "false".
            // isAuth reads a missing key as false.
            context.savePref("isVisitor", if (value) "true" else "false")
        }

    /**
     * 是否已实名
     */
    var isAuth: Boolean
        get() = context.loadPref("isAuth") == "true"
        set(value) {
            context.savePref("isAuth", if (value) "true" else "false")
        }

    /**
     * 电话号码
     */
    var phone: String
        get() = context.loadPref("phone")
        set(value) {
            context.savePref("phone", value)
        }

    /**
     * An 11-digit phone keeps its first 3 and last 4 digits, e.g. "138****5678". An empty phone
     * gives "****".
     */
    val blurredPhone: String
        get() = phone.take(3) + "****" + phone.drop(7)

    /**
     * Writes default values rather than removing keys, and the results match what the getters
     * report when the keys are absent.
     */
    fun clear() {
        uid = ""
        token = ""
        isVisitor = true
        isAuth = false
        phone = ""
    }
}
