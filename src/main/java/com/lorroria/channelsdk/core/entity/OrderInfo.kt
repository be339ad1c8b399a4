/*
 * The game's order, which every PurchaseResult carries back, priced in cents.
 */
package com.lorroria.channelsdk.core.entity

data class OrderInfo(val orderId: String, val displayName: String, val priceInCent: Int)
