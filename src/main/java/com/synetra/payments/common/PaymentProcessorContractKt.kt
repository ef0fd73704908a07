/*
 * Shared defaults for access level and paywall, plus the paywall-id extra key.
 */
@file:JvmName("PaymentProcessorContractKt")

package com.synetra.payments.common

const val DEFAULT_ACCESS_LEVEL = "premium"

const val DEFAULT_PAYWALL = "main-android"

const val ARG_PAYWALL_ID = "com.synetra.payments.paywall_id"
