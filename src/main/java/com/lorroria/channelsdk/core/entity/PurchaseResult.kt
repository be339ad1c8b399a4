package com.lorroria.channelsdk.core.entity

/**
 * status: 1 paid, 2 closed without paying.
 */
data class PurchaseResult(val status: Int, val orderInfo: OrderInfo, val channelRawResult: String?)
