/*
 * Sends GET or form-encoded POST requests on a new thread per call and hands the status code and
 * body to the callback on the main thread. Param keeps its keys in insertion order and is
 * URL-encoded for both the query string and the POST body.
 */
package com.lorroria.channelsdk.net

import android.os.Handler
import android.os.Looper
import com.lorroria.channelsdk.util.log
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * 请求参数，按加入顺序排列
 */
class Param {
    private val params = LinkedHashMap<String, Any>()

    fun put(key: String, value: Any) {
        params[key] = value
    }

    /**
     * The encoded form turns a space into +, so a=x y becomes a=x+y.
     */
    fun toGetParam(encoded: Boolean): String = params.entries.joinToString("&") {
        if (encoded) "${URLEncoder.encode(it.key, "UTF-8")}=${URLEncoder.encode(it.value.toString(), "UTF-8")}"
        else "${it.key}=${it.value}"
    }
}

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun httpGet(url: String, param: Param, callback: (code: Int, body: String?) -> Unit) =
    request("$url?${param.toGetParam(true)}", null, callback)

fun httpPost(url: String, param: Param, callback: (code: Int, body: String?) -> Unit) =
    request(url, param.toGetParam(true), callback)

/**
 * Runs on a worker thread and calls back on the main thread; code 0 when the server can't be reached.
 */
private fun request(url: String, form: String?, callback: (code: Int, body: String?) -> Unit) {
    thread {
        var code = 0
        var body: String? = null
        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            if (form != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                conn.outputStream.use { it.write(form.toByteArray()) }
            }
            code = conn.responseCode
            // At status 400 or above the error stream is read, so the server's error text still
            // reaches the callback.
            body = (if (code < 400) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }
            conn.disconnect()
        } catch (e: IOException) {
            log("HTTP请求失败 $url: $e")
            // A failure after the status was read still reports 0.
            code = 0
        }
        // Posting to the main looper lets callbacks touch views; tests run these callbacks by
        // idling that looper.
        mainHandler.post { callback(code, body) }
    }
}
