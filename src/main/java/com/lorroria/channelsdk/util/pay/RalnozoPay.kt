/*
 * Starts Alipay and WeChat payments using values read from the app's manifest meta-data. For
 * Alipay, aliPay builds a sorted parameter map, signs the raw key=value string with an RSA2 key,
 * appends the signature to the URL-encoded string and runs PayTask on a background thread,
 * reporting back on the UI thread. For WeChat, wechatPay fills a PayReq, signs it with an MD5 over
 * the sorted fields plus the API key, and sends it. The WeChat result arrives later through
 * WechatPaymentHandlerActivity, which calls the callback stored in wechatPayDone.
 */
package com.lorroria.channelsdk.util.pay

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.text.format.DateFormat
import android.util.Base64
import com.alipay.sdk.app.PayTask
import com.lorroria.channelsdk.net.ALIPAY_PAY_NOTIFY_URL
import com.lorroria.channelsdk.util.md5
import com.lorroria.channelsdk.util.toast
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Locale
import java.util.Random
import java.util.SortedMap

/**
 * Returns the meta-data value for key as a string, or null when the key is absent or the package
 * lookup fails. Non-string values such as numbers come back in their toString form.
 */
internal fun getMetaData(context: Context, key: String): String? {
    var value: String? = null
    try {
        val appInfo = context.packageManager.getApplicationInfo(context.packageName,
            PackageManager.GET_META_DATA)
        val any = appInfo.metaData?.get(key)
        if (any != null) {
            value = any.toString()

        }
    } catch (e: PackageManager.NameNotFoundException) {
        e.printStackTrace()
    }
    return value
}

/**
 * Returns the Alipay order parameters sorted by key, which is the order both the signed string and
 * the sent string use. The price comes from cents with two decimals, using the default locale's
 * format, so 1999 becomes "19.99".
 */
internal fun buildOrderParamMap(appId: String, orderId: String, priceInCent: Int): SortedMap<String, String> {
    val price = String.format("%.2f", (priceInCent / 100.0))
    val keyValues = mutableMapOf<String, String>()
    keyValues["app_id"] = appId
    keyValues["biz_content"] =
        "{\"timeout_express\":\"30m\",\"product_code\":\"QUICK_MSECURITY_PAY\",\"total_amount\":\"$price\"" +
                ",\"subject\":\"充值" + price + "元" + "\",\"body\":\"我是测试数据\",\"out_trade_no\":\"$orderId\"}"
    keyValues["charset"] = "utf-8"
    keyValues["method"] = "alipay.trade.app.pay"
    keyValues["sign_type"] = "RSA2"
    keyValues["out_trade_no"] = orderId
    // Uses the device's local clock at the moment of the call.
    keyValues["timestamp"] = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString()
    keyValues["version"] = "1.0"
    keyValues["notify_url"] = ALIPAY_PAY_NOTIFY_URL
    return keyValues.toSortedMap()
}

/**
 * Signs the receiver's bytes, taken in the default charset, with SHA256withRSA using a Base64
 * PKCS#8 RSA private key. It returns the Base64 signature, or null if decoding, key parsing or
 * signing throws.
 */
internal fun String.rsaSign(privateKeyStr: String): String? {
    try {
        // Base64 编码的 RSA 私钥字符串
        val privateKeyBytes = Base64.decode(
            privateKeyStr,
            Base64.DEFAULT
        )
        val keySpec = PKCS8EncodedKeySpec(privateKeyBytes)
        val privateKey =
            KeyFactory.getInstance("RSA").generatePrivate(keySpec)

        val signature =
            Signature.getInstance("SHA256WithRSA").run {
                initSign(privateKey)
                update(this@rsaSign.toByteArray(charset = Charset.defaultCharset()))
                sign() // 获取签名
            }
        // Base64.DEFAULT wraps long output with line breaks, and the caller URL-encodes the result
        // before sending it.
        return Base64.encodeToString(signature, Base64.DEFAULT)
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}

internal fun String.getUrlEncoded() =
    URLEncoder.encode(this, "UTF-8")

object RalnozoPay {

    fun aliPay(
        activity: Activity, orderId: String, priceInCent: Int, done: (paySuccess: Boolean) -> Unit
    ) {
        // Uses the stored app id without its first character. A missing key gives null, which
        // stops the payment below.
        val appId = getMetaData(activity, "ralnozoAlipayAppId")?.drop(1)
        val rsa2 = getMetaData(activity, "ralnozoAlipayRsa2")
        if (appId.isNullOrBlank()) {
            activity.toast("meta-data ralnozoAlipayAppId未配置")
            done(false)
            return
        }
        if (rsa2.isNullOrBlank()) {
            activity.toast("meta-data ralnozoAlipayRsa2未配置")
            done(false)
            return
        }
        val orderMap = buildOrderParamMap(
            appId,
            orderId,
            priceInCent
        )
        // The sent string URL-encodes every key and value. The signature is computed over the
        // unencoded pairs in the same sorted order, so both strings must come from this one map.
        val orderParam = orderMap.entries.joinToString("&") {
            "${it.key.getUrlEncoded()}=${it.value.getUrlEncoded()}"
        }
        val orderContentForSign =
            orderMap.entries.joinToString("&") { "${it.key}=${it.value}" }
        val sign = orderContentForSign.rsaSign(rsa2)
        val orderInfo =
            "$orderParam&sign=${sign?.getUrlEncoded()}"

        // payV2 blocks until the Alipay flow ends, so it runs on a new thread. Only resultStatus
        // "9000" counts as success; any other status, including cancellation, reports false.
        Thread {
            // 构造PayTask 对象
            val alipay = PayTask(activity)
            // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
            val result = alipay.payV2(orderInfo, true)
            when (result["resultStatus"]) {
                "9000" -> {
                    activity.runOnUiThread {
                        done(true)
                    }
                }
                else -> {
                    activity.runOnUiThread {
                        // 可能在支付过程中用户手动取消支付，别把这种无关紧要的原因打印给用户
                        done(false)
                    }
                }
            }
        }.start()
    }

    // Holds the callback from the latest wechatPay call. A second call made before the first
    // result arrives replaces it.
    internal var wechatPayDone: (paySuccess: Boolean) -> Unit = {}

    fun wechatPay(activity: Activity, prepayId: String, done: (paySuccess: Boolean) -> Unit) {
        wechatPayDone = done

        val req = PayReq()
        req.appId = getMetaData(activity, "ralnozoWechatAppId")
        //随机字符串
        req.nonceStr = Random().nextInt(10000).toString().md5
        // Drops the first character of the stored value, just as aliPay does with its app id.
        req.partnerId = getMetaData(activity, "ralnozoWechatMerchantId")?.drop(1) //商家id
        req.prepayId = prepayId //预支付交易会话id
        req.timeStamp = (System.currentTimeMillis() / 1000).toString()
        req.packageValue = "prepay_id=$prepayId"
        // Joins the six fields sorted by key as
        // "appid=…&noncestr=…&package=prepay_id=…&partnerid=…&prepayid=…&timestamp=…" and then
        // appends "&key=" and the API key. The MD5 of that string, uppercased, becomes the
        // signature.
        val metaSign =
            mapOf(
                "appid" to req.appId,
                "noncestr" to req.nonceStr,
                "package" to req.packageValue,
                "partnerid" to req.partnerId,
                "prepayid" to req.prepayId,
                "timestamp" to req.timeStamp
            ).toSortedMap { k1, k2 -> compareValues(k1, k2) }.entries
                .joinToString("&") { "${it.key}=${it.value}" } +
                    "&key=" + getMetaData(activity, "ralnozoWechatApiKey")
        req.sign = metaSign.md5.uppercase(Locale.getDefault()) //签名
        val msgApi = WXAPIFactory.createWXAPI(activity, req.appId)
        msgApi.registerApp(req.appId)
        // Without WeChat installed, done(false) runs at once and nothing is sent. Otherwise done
        // runs only later, through wechatPayDone.
        if (!msgApi.isWXAppInstalled) {
            // 未安装微信
            activity.toast("未安装微信，请安装后再支付")
            done(false)
            return
        }
        msgApi.registerApp(req.appId)
        msgApi.sendReq(req)
    }
}
