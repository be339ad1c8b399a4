/*
 * Wraps a network result as an optional error message and an optional JSON payload, and showError
 * toasts a non-blank message through the shared Context extension, returning whether it did.
 */
package com.lorroria.channelsdk.net.entity

import android.content.Context
import com.lorroria.channelsdk.util.log
import com.lorroria.channelsdk.util.toast
import org.json.JSONObject

/**
 * 太合网络请求结果
 *
 */
data class RalnozoGeneralResponse(val errorMessage: String?, val data: JSONObject?) {

    /**
     * 若存在错误信息，则显示错误信息给用户看
     *
     * @return 若显示了错误信息则返回true
     */
    fun showError(ctx: Context): Boolean {
        if (errorMessage.isNullOrBlank()) {
            // this.errorMessage is null or blank
            return false
        }
        // log is a no-op, so the toast is the only visible effect.
        log(this.toString())

        ctx.toast(errorMessage)
        return true
    }
}
