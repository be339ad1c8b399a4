@file:JvmName("RalnozoApiKt")

package com.lorroria.channelsdk.net

import com.lorroria.channelsdk.net.entity.RalnozoGeneralResponse
import com.lorroria.channelsdk.util.log
import com.lorroria.channelsdk.util.md5
import org.json.JSONException
import org.json.JSONObject

const val AES_PRIVATE_KEY = "YOUR_SIGN_KEY"

var HOST = "prod-ecs.example"
internal val API_SMS_CAPTCHA: String get() = "https://${HOST}:8000/sms/captcha"
internal val API_LOGIN: String get() = "https://${HOST}:8001/user/login"
internal val API_REGISTER: String get() = "https://${HOST}:8001/user/register"
internal val API_REGISTER_VISITOR: String get() = "https://${HOST}:8001/user/regVisitor"
internal val API_AUTH: String get() = "https://${HOST}:8001/user/authIdcard"
internal val API_RALNOZO_ORDER: String get() = "https://${HOST}:8007/proxy/ralnozoOrder"
internal val API_LOGIN_VERIFY: String get() = "https://${HOST}:8007/proxy/loginVerify"
val ALIPAY_PAY_NOTIFY_URL: String get() = "https://${HOST}:8007/pay/callback/alipay"


// 按键名排序后加入参数，再根据排序后的参数计算签名
internal fun assembleParams(map: Map<String, Any>): Param {
    val sortedMap = map.toSortedMap { s1, s2 ->
        s1.compareTo(s2)
    }
    val param = Param()
    for ((key, value) in sortedMap) {
        param.put(key, value)
    }
    param.put("sign", md5(param))
    return param
}

private fun md5(param: Param): String {
    return (param.toGetParam(false) + AES_PRIVATE_KEY).md5
}

internal fun generalCallback(onResult: (response: RalnozoGeneralResponse) -> Unit): (code: Int, body: String?) -> Unit {
    return { code, result ->
        onResult(generalCheckResponse(code, result))
    }
}

private fun generalCheckResponse(code: Int, result: String?): RalnozoGeneralResponse {
    if (code in 200..300) {
        try {
            if (result.isNullOrBlank()) {
                throw JSONException("not JSON")
            }
            val json = JSONObject(result)
            val errCode = json.getInt("errCode")
            val errMsg = if (errCode != 0)
                json.getString("errMsg").takeIf { it.isNotBlank() } ?: "服务器响应异常$errCode"
            else
                null
            return RalnozoGeneralResponse(errMsg, json)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return RalnozoGeneralResponse("服务器响应异常", null)
    } else {
        log("HTTP错误$code: $result")
        val errMsg = when {
            code == 400 -> "请求参数错误"
            code == 404 -> "未找到接口"
            code == 0 -> "无法连接服务器，请检查网络"
            else -> "服务器异常（$code）"
        }
        return RalnozoGeneralResponse(errMsg, null)
    }
}

internal fun defaultParams() = arrayOf<Pair<String, Any>>("appId" to "YOUR_APP_ID", "timestamp" to System.currentTimeMillis())
