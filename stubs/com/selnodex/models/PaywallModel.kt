/*
 * Stand-in for the Selnodex payments SDK (server-backed, not served here): a paywall as the
 * stand-in reads it from its data file (paywalls.json). customPayload holds the texts the paywall
 * screen shows (headerText, headerQuote, ctaText*), as Strings.
 */
package com.selnodex.models

data class PaywallModel(
    val developerId: String,
    val variationId: String,
    val name: String,
    val products: List<ProductModel>,
    val customPayload: Map<String, Any>?
)
