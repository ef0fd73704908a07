/*
 * Holds one purchasable item's display text together with its billing SkuDetails.
 */
package com.synetra.audiofix.utils

import com.android.billingclient.api.SkuDetails

data class Product(
    val id: String,
    val title: String,
    val description: String,
    val price: String,
    val skuDetails: SkuDetails
)
