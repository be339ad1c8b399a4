/*
 * Follows a purchase from requestPurchase through the pay dialog to WeChat or Alipay and checks
 * what reaches the game's IAPBridge. The game's payment settings are manifest meta-data, which
 * metaData() writes into the package manager, and the application icon is set the same way. Each
 * test opens the dialog with Game's first order, so every reported result is compared with
 * order-1.
 */
package com.lorroria.channelsdk

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lorroria.channelsdk.core.entity.OrderInfo
import com.lorroria.channelsdk.core.entity.PurchaseResult
import com.lorroria.channelsdk.util.pay.WechatPaymentHandlerActivity
import com.lorroria.channelsdk.util.pay.buildOrderParamMap
import com.lorroria.channelsdk.util.pay.rsaSign
import com.ralnozo.zqyx.iap.ProductInfo
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class PurchaseTest : GameTest() {
    private val product = ProductInfo("gems_100", "19.99", 1999, "19990000", "100 宝石", "CNY")
    private val order = OrderInfo("order-1", "100 宝石", 1999)
    /**
     * Each test gets a new 2048-bit RSA pair; the private key is PKCS#8 in Base64, as rsaSign
     * takes it, and the public key verifies the signature.
     */
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val icon = ColorDrawable(Color.RED)
    private val privateKey = Base64.getEncoder().encodeToString(keys.private.encoded)

    @Before
    fun giveTheGamesIcon() {
        shadowOf(activity.packageManager).setApplicationIcon(activity.packageName, icon)
    }

    /** The meta-data of the game's manifest. */
    private fun metaData(vararg values: Pair<String, String>) {
        val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        // Replaces the whole bundle, so a later call drops the keys set before it.
        info.applicationInfo!!.metaData = Bundle().apply { values.forEach { putString(it.first, it.second) } }
    }

    private fun openPayDialog(): Dialog {
        sdk.requestPurchase(product)
        waitFor("pay dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Dialog.pay() = findViewById<View>(R.id.viewPay).performClick()

    /** Waits until the payment has come back and the pay button shows again. */
    private fun Dialog.waitForPayButton() = waitFor("pay button") { text(R.id.tvPay) == "支付" }

    @Test
    fun productOpensThePayDialogAndCloseReportsStatus2() {
        val dialog = openPayDialog()
        assertEquals(icon, dialog.findViewById<ImageView>(R.id.imgAppIcon).drawable)
        assertEquals("100 宝石", dialog.text(R.id.tvProductName))
        assertEquals("￥19.99", dialog.text(R.id.tvPrice))
        assertEquals(activity.packageManager.getApplicationLabel(activity.applicationInfo).toString(), dialog.text(R.id.tvAppName))

        dialog.findViewById<View>(R.id.viewClose).performClick()
        // Closing is reported synchronously, with no channel result.
        assertEquals(listOf(PurchaseResult(2, order, null)), game.purchaseResults)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun wechatPayWithTheServersOrderThenWechatsAnswer() {
        metaData("ralnozoWechatAppId" to "wx0123456789", "ralnozoWechatMerchantId" to "m1900000109", "ralnozoWechatApiKey" to "key")
        // Signs in first, because the server refuses the WeChat order for an unknown user, as the
        // next test shows.
        sdk.requestLogin()
        waitFor("login") { game.loginResults.isNotEmpty() }
        val dialog = openPayDialog()
        // WeChat has to be chosen before paying; without that choice, pay goes to Alipay.
        dialog.findViewById<View>(R.id.viewWechatPay).performClick()
        dialog.pay()
        // No WeChat app is installed, so the SDK toasts and brings the pay button back without
        // reporting a result or an error.
        waitFor("not installed") { ShadowToast.getTextOfLatestToast() == "未安装微信，请安装后再支付" }
        dialog.waitForPayButton()
        assertTrue(dialog.isShowing && game.purchaseResults.isEmpty() && dialog.text(R.id.tvServerError).isEmpty())

        // WeChat's answer: a failed one keeps the dialog, a paid one reports status 1.
        val handler = Robolectric.buildActivity(WechatPaymentHandlerActivity::class.java).setup().get()
        handler.onResp(PayResp().apply { errCode = -2 })
        assertTrue(dialog.isShowing && game.purchaseResults.isEmpty())
        handler.onResp(PayResp().apply { errCode = 0 })
        assertEquals(listOf(PurchaseResult(1, order, null)), game.purchaseResults)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun wechatOrderRefusedByTheServerShowsInTheDialog() {
        // No one is signed in: the server knows no such user.
        val dialog = openPayDialog()
        dialog.findViewById<View>(R.id.viewWechatPay).performClick()
        dialog.pay()
        // The server's refusal shows in tvServerError rather than as a toast.
        waitFor("server error") { dialog.text(R.id.tvServerError).isNotEmpty() }
        assertEquals("用户不存在", dialog.text(R.id.tvServerError))
        assertTrue(dialog.isShowing && game.purchaseResults.isEmpty())
    }

    @Test
    fun alipayOrderIsSignedWithTheMetaDataKey() {
        // 1999 cents becomes total_amount "19.99" inside the JSON biz_content.
        val map = buildOrderParamMap("2021000000000000", "order-1", 1999)
        assertTrue(map["biz_content"]!!.contains("\"total_amount\":\"19.99\""))
        assertEquals("order-1", map["out_trade_no"])
        // Joins the entries in the map's order; the check proves rsaSign returns a Base64
        // SHA256withRSA signature of exactly this string.
        val content = map.entries.joinToString("&") { "${it.key}=${it.value}" }
        val sign = android.util.Base64.decode(content.rsaSign(privateKey), android.util.Base64.DEFAULT)
        assertTrue(Signature.getInstance("SHA256WithRSA").run {
            initVerify(keys.public)
            update(content.toByteArray())
            verify(sign)
        })
    }

    @Test
    fun alipayReachesPayTaskAndStaysOpenWhenUnpaid() {
        metaData("ralnozoAlipayAppId" to "a2021000000000000", "ralnozoAlipayRsa2" to privateKey)
        val dialog = openPayDialog()
        dialog.pay()
        // The button text is empty while the Alipay call runs.
        assertEquals("", dialog.text(R.id.tvPay))
        dialog.waitForPayButton()
        // There is no toast and no result, so an unpaid Alipay answer leaves the dialog open for
        // another try.
        assertEquals(null, ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing && game.purchaseResults.isEmpty())
    }

    @Test
    fun alipayWithoutMetaDataSaysSoAndStaysOpen() {
        metaData("ralnozoWechatAppId" to "wx0123456789")
        val dialog = openPayDialog()
        dialog.pay()
        // Each missing key is checked and toasted synchronously, before anything is sent, and the
        // pay button keeps its text.
        assertEquals("meta-data ralnozoAlipayAppId未配置", ShadowToast.getTextOfLatestToast())
        metaData("ralnozoAlipayAppId" to "a2021000000000000")
        dialog.pay()
        assertEquals("meta-data ralnozoAlipayRsa2未配置", ShadowToast.getTextOfLatestToast())
        assertEquals("支付", dialog.text(R.id.tvPay))
        assertTrue(dialog.isShowing && game.purchaseResults.isEmpty())
    }
}
