/*
 * Lets the game create the order; payment starts only when onOrderMade is called.
 */
package com.lorroria.channelsdk.core.impl

import com.lorroria.channelsdk.core.entity.OrderInfo
import com.ralnozo.zqyx.iap.ProductInfo

interface OrderMaker {
    /** Makes the game's order for the product and hands it to onOrderMade. */
    fun makeOrder(productInfo: ProductInfo, onOrderMade: (OrderInfo) -> Unit)
}
