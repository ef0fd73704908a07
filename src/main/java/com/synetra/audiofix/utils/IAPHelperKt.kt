/*
 * String product identifiers, grouped by store prefix into full-access and equalizer entries; both
 * equalizer constants share one value.
 */
@file:JvmName("IAPHelperKt")

package com.synetra.audiofix.utils

const val GOOGLE_SUBSCRIPTION_FULL_ACCESS = "unlimited_exports_id"
const val GOOGLE_SUBSCRIPTION_EQUALIZER = "equalizer_id"

const val GOOGLE_FULL_ACCESS = "full_access"
const val GOOGLE_EQUALIZER = "eq"

const val AMAZON_FULL_ACCESS = "Unlimited_AF"
const val AMAZON_EQUALIZER = "eq"
