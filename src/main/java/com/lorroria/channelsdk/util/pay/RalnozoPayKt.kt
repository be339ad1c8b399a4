package com.lorroria.channelsdk.util.pay

import android.content.Context
import android.content.pm.PackageManager
import android.text.format.DateFormat
import android.util.Base64
import com.lorroria.channelsdk.net.ALIPAY_PAY_NOTIFY_URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.util.SortedMap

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

internal fun buildOrderParamMap(app_id: String, orderId: String, proPrice: Int): SortedMap<String, String> {
    val price = String.format("%.2f", (proPrice / 100.0))
    val keyValues = mutableMapOf<String, String>()
    keyValues["app_id"] = app_id
    keyValues["biz_content"] =
        "{\"timeout_express\":\"30m\",\"product_code\":\"QUICK_MSECURITY_PAY\",\"total_amount\":\"$price\"" +
                ",\"subject\":\"充值" + price + "元" + "\",\"body\":\"我是测试数据\",\"out_trade_no\":\"$orderId\"}"
    keyValues["charset"] = "utf-8"
    keyValues["method"] = "alipay.trade.app.pay"
    keyValues["sign_type"] = "RSA2"
    keyValues["out_trade_no"] = orderId
    keyValues["timestamp"] = DateFormat.format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()).toString()
    keyValues["version"] = "1.0"
    keyValues["notify_url"] = ALIPAY_PAY_NOTIFY_URL
    return keyValues.toSortedMap()
}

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
        return Base64.encodeToString(signature, Base64.DEFAULT)
    } catch (e: Exception) {
        e.printStackTrace()
        return null
    }
}

internal fun String.getUrlEncoded() =
    URLEncoder.encode(this, "UTF-8")
