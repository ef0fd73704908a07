/*
 * Stand-in for the Selnodex payments SDK (server-backed, not served here): a store product of a
 * paywall. Periods are ISO-8601 (e.g. "P1M", "P7D"); subscriptionPeriod is null for a one-time
 * product, freeTrialPeriod is null when there is no free trial.
 */
package com.selnodex.models

data class ProductModel(
    val vendorProductId: String,
    val localizedTitle: String,
    val localizedDescription: String,
    val localizedPrice: String?,
    val subscriptionPeriod: String?,
    val localizedSubscriptionPeriod: String?,
    val freeTrialPeriod: String?,
    val localizedFreeTrialPeriod: String?
)
