/*
 * Key of the premium access level, used for preferences and Selnodex lookups.
 */
@file:JvmName("PaymentPreferencesKt")

package com.synetra.payments

internal const val PREMIUM = "premium"
