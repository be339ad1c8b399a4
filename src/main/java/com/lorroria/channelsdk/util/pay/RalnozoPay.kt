package com.lorroria.channelsdk.util.pay

import android.app.Activity
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.lorroria.channelsdk.util.md5
import com.lorroria.channelsdk.util.toast
import java.util.Locale
import java.util.Random

object RalnozoPay {

    fun aliPay(
        activity: Activity, orderId: String, priceInCent: Int, done: (paySuccess: Boolean) -> Unit
    ) {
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
        val orderParam = orderMap.entries.joinToString("&") {
            "${it.key.getUrlEncoded()}=${it.value.getUrlEncoded()}"
        }
        val orderContentForSign =
            orderMap.entries.joinToString("&") { "${it.key}=${it.value}" }
        val sign = orderContentForSign.rsaSign(rsa2)
        val orderInfo =
            "$orderParam&sign=${sign?.getUrlEncoded()}"

        val thread = Thread {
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
        }
        thread.start()
    }

    internal var wechatPayDone: (paySuccess: Boolean) -> Unit = {}

    fun wechatPay(activity: Activity, prepayId: String, done: (paySuccess: Boolean) -> Unit) {
        wechatPayDone = done

        val req = PayReq()
        req.appId = getMetaData(activity, "ralnozoWechatAppId")
        //随机字符串
        req.nonceStr = (Random().nextInt(10000).toString()).md5
        req.partnerId = getMetaData(activity, "ralnozoWechatMerchantId")?.drop(1) //商家id
        req.prepayId = prepayId //预支付交易会话id
        req.timeStamp = (System.currentTimeMillis() / 1000).toString()
        req.packageValue = "prepay_id=$prepayId"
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
        req.sign = metaSign.md5?.uppercase(Locale.getDefault()) //签名
        val msgApi = WXAPIFactory.createWXAPI(activity, req.appId)
        msgApi.registerApp(req.appId)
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
