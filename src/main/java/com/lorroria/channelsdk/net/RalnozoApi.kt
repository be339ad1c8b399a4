/*
 * Builds signed request parameters for the account, real-name and order endpoints, and turns each
 * HTTP result into a RalnozoGeneralResponse. Every RalnozoApi method merges defaultParams with its
 * own fields and passes them through assembleParams, which sorts the keys and appends a sign. It
 * then sends them with httpGet or httpPost. The callback made by generalCallback runs
 * generalCheckResponse on the status code and body before the caller's onResult sees it. Endpoint
 * URLs are read from HOST on each call, so HOST must be set before any request goes out.
 */
package com.lorroria.channelsdk.net

import com.lorroria.channelsdk.net.entity.RalnozoGeneralResponse
import com.lorroria.channelsdk.util.log
import com.lorroria.channelsdk.util.md5
import org.json.JSONException
import org.json.JSONObject

const val SIGN_KEY = "YOUR_SIGN_KEY"

/**
 * Mutable so the host can be switched at runtime; the URL properties below are getters, so each
 * request rebuilds its URL from the current value.
 */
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
    // Keys are ordered by natural String comparison, which is case-sensitive; for sms this gives
    // appId, phone, template, timestamp. The sign depends on this order.
    val sortedMap = map.toSortedMap { s1, s2 ->
        s1.compareTo(s2)
    }
    val param = Param()
    for ((key, value) in sortedMap) {
        param.put(key, value)
    }
    // The sign is computed before it is added, so it never covers itself.
    param.put("sign", md5(param))
    return param
}

private fun md5(param: Param): String {
    // Appends SIGN_KEY to the unsigned string form of the parameters and hashes the result with
    // the md5 extension.
    return (param.toGetParam(false) + SIGN_KEY).md5
}

/**
 * Adapts a response handler into the raw (code, body) callback that httpGet and httpPost take,
 * checking the result first.
 */
internal fun generalCallback(onResult: (response: RalnozoGeneralResponse) -> Unit): (code: Int, body: String?) -> Unit {
    return { code, result ->
        onResult(generalCheckResponse(code, result))
    }
}

private fun generalCheckResponse(code: Int, result: String?): RalnozoGeneralResponse {
    // The range is inclusive, so statuses 200 through 300 are all parsed as a body.
    if (code in 200..300) {
        try {
            if (result.isNullOrBlank()) {
                // A blank or null body goes to the same fallback as malformed JSON.
                throw JSONException("not JSON")
            }
            val json = JSONObject(result)
            // A missing errCode, or a missing errMsg when errCode is nonzero, makes getInt or
            // getString throw JSONException, which also ends in the generic fallback below.
            val errCode = json.getInt("errCode")
            val errMsg = if (errCode != 0)
                // A blank errMsg is replaced with one that carries the code, so errCode 1002 gives
                // 服务器响应异常1002; errCode 0 leaves the message null and passes the whole JSON on.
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
        // Status 0 is treated as no connection; any other unmatched status, such as 500, yields
        // 服务器异常（500）.
        val errMsg = when {
            code == 400 -> "请求参数错误"
            code == 404 -> "未找到接口"
            code == 0 -> "无法连接服务器，请检查网络"
            else -> "服务器异常（$code）"
        }
        return RalnozoGeneralResponse(errMsg, null)
    }
}

/**
 * A function rather than a constant, so each request carries the current time in milliseconds.
 */
internal fun defaultParams() = arrayOf<Pair<String, Any>>("appId" to "YOUR_APP_ID", "timestamp" to System.currentTimeMillis())

object RalnozoApi {

    /**
     * 获取短信验证码
     *
     * @param phone 手机号
     */
    fun sms(phone: String, onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        // In mapOf a later pair with the same key replaces an earlier one, so a field here would
        // override a default of that name.
        val param = assembleParams(
            mapOf(
                *defaultParams(),
                "phone" to phone,
                "template" to "SMS_133045049"
            )
        )
        httpGet(API_SMS_CAPTCHA, param, callback = generalCallback(onResult))
    }

    /**
     * 登录
     *
     * @param phone 手机号
     * @param verification 验证码
     */
    fun login(phone: String, verification: String, onResult: (RalnozoGeneralResponse) -> Unit = {}) {
        val param = assembleParams(
            mapOf(
                *defaultParams(),
                "phone" to phone,
                "captcha" to verification,
                "osType" to 1
            )
        )
        httpPost(API_LOGIN, param, callback = generalCallback(onResult))
    }

    /**
     * 注册
     *
     * @param phone 手机号
     * @param verification 验证码
     * @param visitorUid 之前的游客uid（可选）
     */
    fun register(
        phone: String, verification: String, visitorUid: String? = null,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        // A mutable map is used here so uid can be added only when visitorUid is non-null and not
        // blank.
        val params = hashMapOf<String, Any>(
            *defaultParams(),
            "phone" to phone,
            "captcha" to verification,
            "osType" to 1
        )
        if (visitorUid != null && visitorUid.isNotBlank()) {
            params["uid"] = visitorUid
        }
        val param = assembleParams(params)
        httpPost(API_REGISTER, param, callback = generalCallback(onResult))
    }

    /**
     * 注册游客
     *
     * @param deviceId 设备ID
     */
    fun registerVisitor(
        deviceId: String,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        val param = assembleParams(
            mapOf(
                *defaultParams(),
                "imei" to deviceId,
                "osType" to 1
            )
        )
        httpPost(API_REGISTER_VISITOR, param, callback = generalCallback(onResult))
    }

    /**
     * 实名认证
     *
     * @param uid uid 每个用户或游客都有唯一的uid
     * @param idCard 身份证号
     * @param name 姓名
     */
    fun realNameAuth(
        uid: String,
        idCard: String,
        name: String,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        val param = assembleParams(
            mapOf(
                *defaultParams(),
                "idcard" to idCard,
                "realname" to name,
                "uid" to uid
            )
        )
        httpPost(API_AUTH, param, callback = generalCallback(onResult))
    }

    /**
     * 太合支付统一下单
     *
     * @param orderId 订单ID
     * @param uid 用户uid
     */
    fun ralnozoOrder(
        orderId: String,
        uid: String,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {

        val param = assembleParams(
            mapOf(
                *defaultParams(),
                "orderId" to orderId,
                "payType" to "weixin",
                "uid" to uid
            )
        )
        httpPost(API_RALNOZO_ORDER, param, callback = generalCallback(onResult))
    }

    /**
     * 验证太合sdk的token
     *
     * @param token 登录token
     * @param uid 用户uid
     */
    fun loginVerify(
        token: String,
        uid: String,
        onResult: (RalnozoGeneralResponse) -> Unit = {}
    ) {
        // The empty fields are still sent and signed, so they appear in the sorted parameter
        // string.
        val param = assembleParams(
            mapOf(
                *defaultParams(),
                "channel" to "thgames",
                "sid" to "",
                "token" to token,
                "uid" to uid,
                "ts" to "",
                "playerLevel" to "", //角色等级
                "gameAuthSign" to "",  //游戏签名
                "platform" to "",
                "openid" to "",
                "game_id" to "", //游戏id
                "session" to ""
            )
        )
        httpPost(API_LOGIN_VERIFY, param, callback = generalCallback(onResult))
    }
}
