/*
 * Supplies the test side of the SDK's bridges. Game records every callback in lists and counters
 * that tests poll, and answers makeOrder at once with order-1, order-2 and so on. waitFor pumps
 * the main looper so that HTTP callbacks posted there run. GameTest builds an activity, a Game and
 * a ChannelSdk for each test and points the SDK at the local server before each one.
 */
package com.lorroria.channelsdk

import android.app.Activity
import android.os.Looper
import com.lorroria.channelsdk.core.entity.LoginResult
import com.lorroria.channelsdk.core.entity.OrderInfo
import com.lorroria.channelsdk.core.entity.PurchaseResult
import com.lorroria.channelsdk.core.impl.GameBridge
import com.lorroria.channelsdk.core.impl.IAPBridge
import com.lorroria.channelsdk.core.impl.OrderMaker
import com.lorroria.channelsdk.core.impl.PlayerBridge
import com.ralnozo.zqyx.iap.ProductInfo
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.RalnozoServer

/** The game's side of the bridges, recording what the SDK tells it. */
class Game : GameBridge, IAPBridge, PlayerBridge, OrderMaker {
    val initResults = mutableListOf<String>()
    val loginResults = mutableListOf<LoginResult>()
    val purchaseResults = mutableListOf<PurchaseResult>()
    var realNameChanges = 0
    private var orders = 0

    override fun notifyChannelSdkInitResult(message: String) {
        initResults.add(message)
    }

    override fun notifyPurchaseResult(result: PurchaseResult) {
        purchaseResults.add(result)
    }

    override fun notifyLoginResult(result: LoginResult) {
        loginResults.add(result)
    }

    override fun notifyRealNameChange() {
        realNameChanges++
    }

    override fun makeOrder(productInfo: ProductInfo, onOrderMade: (OrderInfo) -> Unit) {
        // Orders are numbered per Game, so a test's first purchase is always order-1.
        onOrderMade(OrderInfo("order-${++orders}", productInfo.name ?: productInfo.sku, productInfo.priceInCent))
    }
}

/** Runs the main looper until the condition holds, while the SDK's requests run on their threads. */
fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 15000
    while (System.currentTimeMillis() < end) {
        // Idling runs the callbacks posted since the last poll; the 10 ms sleep gives worker
        // threads time to finish.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

/** A game's activity with the SDK created as the game creates it, pointed at the server stand-in. */
abstract class GameTest {
    /**
     * JUnit makes a new instance per test, so each test starts with a fresh activity, Game and
     * SDK.
     */
    protected val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    protected val game = Game()
    protected val sdk = ChannelSdk(activity, game, game, game, game)

    @Before
    fun pointAtServer() {
        RalnozoServer.start()
        sdk.setRalnozoApiHost("127.0.0.1")
    }
}
