/*
 * Sets the contract for a channel SDK: the game gives its activity and four callbacks, and a
 * subclass does login, player and payment work and reports through them. Only purchase is shared:
 * the game's OrderMaker creates the order first, then the subclass's onOrderMakeSuccess pays it.
 */
package com.lorroria.channelsdk.core

import android.app.Activity
import com.lorroria.channelsdk.core.entity.OrderInfo
import com.lorroria.channelsdk.core.impl.GameBridge
import com.lorroria.channelsdk.core.impl.IAPBridge
import com.lorroria.channelsdk.core.impl.OrderMaker
import com.lorroria.channelsdk.core.impl.PlayerBridge
import com.ralnozo.zqyx.iap.ProductInfo

/**
 * 渠道SDK基类：游戏创建子类并通过这些桥回收结果
 */
abstract class BaseChannelSdk(
    protected val gameActivity: Activity,
    protected val gameBridge: GameBridge,
    protected val iapBridge: IAPBridge,
    protected val playerBridge: PlayerBridge,
    protected val orderMaker: OrderMaker,
) {
    abstract val channel: String

    abstract fun initSdk()

    abstract fun onOrderMakeSuccess(orderInfo: OrderInfo)

    abstract fun canLogoutFromGame(): Boolean

    abstract fun requestExitGame(): Boolean

    abstract fun isVisitor(): Boolean

    abstract fun hasRealNameAuth(): Boolean

    abstract fun getUserName(): String

    abstract fun showRealNameView()

    abstract fun requestLogin()

    abstract fun requestLogout()

    abstract fun openPlayerCenter()

    abstract fun canOpenPlayerCenter(): Boolean

    /**
     * 购买商品：游戏的OrderMaker下单，下单成功后开始支付
     */
    fun requestPurchase(productInfo: ProductInfo) {
        // No payment starts until makeOrder calls back, and each callback starts one.
        orderMaker.makeOrder(productInfo) { onOrderMakeSuccess(it) }
    }
}
