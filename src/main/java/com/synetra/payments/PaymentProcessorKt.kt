/*
 * Request code used to launch the paywall and to recognise its result.
 */
@file:JvmName("PaymentProcessorKt")

package com.synetra.payments

internal const val REQUEST_CODE = 1400
