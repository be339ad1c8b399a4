/*
 * The callback that receives each purchase's outcome together with its order.
 */
package com.lorroria.channelsdk.core.impl

import com.lorroria.channelsdk.core.entity.PurchaseResult

interface IAPBridge {
    fun notifyPurchaseResult(result: PurchaseResult)
}
