/*
 * Product IDs that BillingUtil maps to the equalizer and unlimited-export access flags.
 */
package com.synetra.audiofix.data.repository

val EQUALIZER_SKU_IDS = listOf(
    "equalizer_id",
    "equalizer_6_months",
    "equalizer_yearly"
)

val EXPORT_SKU_IDS = listOf(
    "unlimited_exports_id",
    "unlimited_exports_id_6",
    "unlimited_exports_id_12"
)
