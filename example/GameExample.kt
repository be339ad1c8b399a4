// The game's part, played under Robolectric against the server stand-in: the game's activity
// creates the SDK, signs in, asks for a product and shows a rewarded video, printing every callback.
// Run with: mvn -B -q test -Pexample
package example

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import com.lorroria.channelsdk.ChannelSdk
import com.lorroria.channelsdk.R
import com.lorroria.channelsdk.core.entity.LoginResult
import com.lorroria.channelsdk.core.entity.OrderInfo
import com.lorroria.channelsdk.core.entity.PurchaseResult
import com.lorroria.channelsdk.core.impl.GameBridge
import com.lorroria.channelsdk.core.impl.IAPBridge
import com.lorroria.channelsdk.core.impl.OrderMaker
import com.lorroria.channelsdk.core.impl.PlayerBridge
import com.lorroria.channelsdk.waitFor
import com.ralnozo.zqyx.ads.AdProviderByteDanceWrapper
import com.ralnozo.zqyx.iap.ProductInfo
import org.cocos2dx.lib.Cocos2dxActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.RalnozoServer
import stubs.ShadowAdProvider
import java.util.UUID

/**
 * One activity is every bridge and the order maker, so each SDK callback goes through event() and
 * raises the counter that play() polls.
 */
class GameActivity : Cocos2dxActivity(), GameBridge, IAPBridge, PlayerBridge, OrderMaker {
    lateinit var sdk: ChannelSdk
    var events = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sdk = ChannelSdk(this, this, this, this, this)
        // Set before initSdk and requestLogin, so the login in onCreate already goes to the local
        // RalnozoServer that play() starts.
        sdk.setRalnozoApiHost("127.0.0.1")
        sdk.initSdk()
        sdk.requestLogin()
    }

    override fun notifyChannelSdkInitResult(message: String) = event("GameBridge.notifyChannelSdkInitResult(\"$message\")")

    override fun notifyLoginResult(result: LoginResult) = event("PlayerBridge.notifyLoginResult($result)")

    override fun notifyRealNameChange() = event("PlayerBridge.notifyRealNameChange()")

    override fun notifyPurchaseResult(result: PurchaseResult) = event("IAPBridge.notifyPurchaseResult($result)")

    override fun makeOrder(productInfo: ProductInfo, onOrderMade: (OrderInfo) -> Unit) {
        // The order id is random and the name falls back to the sku when name is null; the product
        // in play() gives "100 宝石" and 1999 cents.
        val order = OrderInfo(UUID.randomUUID().toString(), productInfo.name ?: productInfo.sku, productInfo.priceInCent)
        event("OrderMaker.makeOrder($productInfo) -> $order")
        // Calling back at once lets requestPurchase go straight on to onOrderMakeSuccess and the
        // pay dialog.
        onOrderMade(order)
    }

    private fun event(text: String) {
        println("game: $text")
        events++
    }
}

@RunWith(RobolectricTestRunner::class)
class GameExample {
    @Test
    fun play() {
        // The server has to be running before the activity is built, because onCreate already asks
        // for the login.
        RalnozoServer.start()
        // What the game's manifest gives.
        val app = RuntimeEnvironment.getApplication()
        // The pay dialog shows the application icon and WeChat pay reads these meta-data keys, so
        // both are set before the activity exists.
        val pm = shadowOf(app.packageManager)
        pm.setApplicationIcon(app.packageName, ColorDrawable(Color.BLUE))
        pm.getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = Bundle().apply {
            putString("ralnozoWechatAppId", "wx0123456789")
            putString("ralnozoWechatMerchantId", "m1900000109")
            putString("ralnozoWechatApiKey", "example-key")
        }

        val game = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        // There are two events: the init result, which initSdk reports synchronously, and the
        // login result, which arrives once waitFor idles the main looper.
        waitFor("login") { game.events == 2 }
        println("game: player is ${game.sdk.getUserName()}, visitor ${game.sdk.isVisitor()}")

        game.sdk.requestPurchase(ProductInfo("gems_100", "19.99", 1999, "19990000", "100 宝石", "CNY"))
        waitFor("pay dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        println("game: the player closes the pay dialog")
        // viewClose ends the purchase unpaid, so the game gets notifyPurchaseResult with status 2.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.viewClose).performClick()

        val ads = AdProviderByteDanceWrapper(game)
        // Ad results go to the native side on this activity's GL thread.
        ads.setCocos2dxActivityForRunOnGLThread(game)
        // The 7L is the id that each native callback carries.
        ads.setSlotIdAndUserId("945000001", game.sdk.getUserName(), 7L)
        println("game: loading a rewarded video")
        ads.loadAd()
        // ShadowAdProvider records each native callback, and the first one, onAdLoadedNative,
        // means showAd can play.
        waitFor("ad loaded") { ShadowAdProvider.calls.size == 1 }
        println("game: showAd() = ${ads.showAd()}")
        // The second call is onAdPlaySucceedNative when the video is watched to the end, and
        // onAdPlayFailedNative otherwise.
        waitFor("ad played") { ShadowAdProvider.calls.size == 2 }
    }
}
