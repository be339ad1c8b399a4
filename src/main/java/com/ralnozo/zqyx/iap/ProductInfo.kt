/*
 * Holds one purchasable product's sku, price text, price in cents and micros, optional name and
 * currency code.
 */
package com.ralnozo.zqyx.iap

data class ProductInfo(
    val sku: String,
    val price: String,
    val priceInCent: Int,
    val microsPrice: String,
    val name: String?,
    val currencyCode: String
)
