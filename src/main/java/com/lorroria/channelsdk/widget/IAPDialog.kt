package com.lorroria.channelsdk.widget

import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.lorroria.channelsdk.R
import com.lorroria.channelsdk.core.entity.OrderInfo
import com.lorroria.channelsdk.net.RalnozoApi
import com.lorroria.channelsdk.util.RalnozoUser
import com.lorroria.channelsdk.util.pay.RalnozoPay
import com.lorroria.channelsdk.view.AlwaysMarqueeText
import org.json.JSONException

/**
 * Payment dialog for one order: closing it reports false through onResult, and a successful
 * payment reports true and then dismisses it.
 */
class IAPDialog(
    private val activity: Activity,
    private val orderInfo: OrderInfo,
    private val onResult: (Boolean) -> Unit
) :
    Dialog(activity, R.style.RalnozoDialog) {

    /**
     * Lazy, so RalnozoUser is only built when the WeChat path first needs its uid.
     */
    private val ralnozoUser by lazy { RalnozoUser(activity) }

    /**
     * The setter maps any value other than "alipay" to "weixin" and highlights the matching
     * button, so it can only run after setContentView; the initial value does not run the setter.
     */
    private var payType = "alipay"
        set(value) {
            field = if (value == "alipay") "alipay" else "weixin"
            findViewById<TextView>(R.id.viewAlipay).setBackgroundResource(if (value == "alipay") R.drawable.bg_ralnozo_selector else
                android.R.color.transparent
            )
            findViewById<TextView>(R.id.viewWechatPay).setBackgroundResource(if (value != "alipay") R.drawable.bg_ralnozo_selector else
                android.R.color.transparent
            )
        }

    /**
     * Guards against repeat taps: while true the progress bar is shown and the button label is
     * emptied; setting it false restores defaultPayButtonText.
     */
    private var paying = false
        set(value) {
            field = value

            findViewById<ProgressBar>(R.id.pbPay).visibility = if (value) View.VISIBLE else View.INVISIBLE
            findViewById<TextView>(R.id.tvPay).text = if (value) "" else defaultPayButtonText
        }

    private var defaultPayButtonText = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.view_iap)
        findViewById<ImageView>(R.id.imgAppIcon).setImageDrawable(
            activity.packageManager.getApplicationIcon(activity.packageName)
        )
        findViewById<AlwaysMarqueeText>(R.id.tvAppName).text = activity.packageManager.getApplicationLabel(
            activity.packageManager.getApplicationInfo(
                activity.packageName,
                PackageManager.GET_META_DATA
            )
        )
        findViewById<AlwaysMarqueeText>(R.id.tvProductName).text = orderInfo.displayName
        // Price is stored in cents, so 1999 becomes 19.99 and is shown as "￥19.99".
        findViewById<TextView>(R.id.tvPrice).text = String.format("￥%.2f", orderInfo.priceInCent / 100f)
        // Read from the layout before paying is ever set to true, because that setter clears this
        // text.
        defaultPayButtonText = findViewById<TextView>(R.id.tvPay).text.toString()

        setCanceledOnTouchOutside(false)

        findViewById<ImageView>(R.id.viewClose).setOnClickListener {
            onResult(false)
            dismiss()
        }
        findViewById<TextView>(R.id.viewAlipay).setOnClickListener {
            payType = "alipay"
        }
        findViewById<TextView>(R.id.viewWechatPay).setOnClickListener {
            payType = "weixin"
        }
        findViewById<FrameLayout>(R.id.viewPay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Taps are ignored while a payment request is still in flight.
                if (paying) return
                paying = true
                // Clears any error left from an earlier attempt.
                findViewById<TextView>(R.id.tvServerError).text = ""
                // WeChat needs a server round trip for a prepayId first, while Alipay is started
                // directly with the order id and price.
                if (payType == "weixin") {
                    RalnozoApi.ralnozoOrder(
                        orderInfo.orderId,
                        ralnozoUser.uid
                    ) {
                        // A server error is shown and paying is reset so the user can tap again.
                        if (!it.errorMessage.isNullOrBlank()) {
                            findViewById<TextView>(R.id.tvServerError).text = it.errorMessage
                            paying = false
                            return@ralnozoOrder
                        }
                        // prepayId ends up null when data is missing, the key is absent, or
                        // getString throws.
                        val prepayId = if (it.data != null && it.data.has("prepayId")) try {
                            it.data.getString("prepayId")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            null
                        } else null
                        // Both null and blank ids are rejected with a fixed message.
                        if (prepayId.isNullOrBlank()) {
                            findViewById<TextView>(R.id.tvServerError).text = "微信支付信息错误"
                            paying = false
                            return@ralnozoOrder
                        }
                        RalnozoPay.wechatPay(activity, prepayId) {
                            payingFinish(it)
                        }
                    }
                } else if (payType == "alipay") {
                    RalnozoPay.aliPay(activity, orderInfo.orderId, orderInfo.priceInCent) {
                        payingFinish(it)
                    }
                }
            }

        })
    }

    /**
     * Both payment paths end here; paying is always reset, and a failure leaves the dialog open
     * for another try.
     */
    private fun payingFinish(isSuccess: Boolean) {
        paying = false
        if (!isSuccess) return
        onResult(true)
        dismiss()
    }
}
