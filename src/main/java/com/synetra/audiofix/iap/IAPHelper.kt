/*
 * Starts subscription purchases for two products and picks the store from the app's installer. The
 * two public entry points pass a fixed Google subscription id and Amazon product name to
 * runSubscriptionFlow. That function then launches Google Play billing or sends an Amazon purchase
 * request, and logs only the Amazon request id.
 */
package com.synetra.audiofix.iap

import android.app.Activity
import android.util.Log

import com.amazon.device.iap.PurchasingService
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams

const val AMAZON_FULL_ACCESS = "Unlimited_AF"
const val GOOGLE_FULL_ACCESS = "full_access"

const val AMAZON_EQUALIZER = "eq"
const val GOOGLE_EQUALIZER = "eq"

const val GOOGLE_SUBSCRIPTION_EQUALIZER = "equalizer_id"
const val GOOGLE_SUBSCRIPTION_FULL_ACCESS = "unlimited_exports_id"

private const val LOGGING_TAG: String = "IAPHelper"

fun runPurchaseEqualizerFlow(activity: Activity,
    billingClient: BillingClient
) {
    runSubscriptionFlow(
        activity,
        billingClient,
        GOOGLE_SUBSCRIPTION_EQUALIZER,
        AMAZON_EQUALIZER
    )
}

fun runPurchaseFullAccessFlow(activity: Activity,
    billingClient: BillingClient
) {
    runSubscriptionFlow(
        activity,
        billingClient,
        GOOGLE_SUBSCRIPTION_FULL_ACCESS,
        AMAZON_FULL_ACCESS
    )
}

/**
 * Starts a subscription purchase through Amazon when the app was installed from the Amazon store,
 * otherwise through Google Play billing.
 */
fun runSubscriptionFlow(
    activity: Activity,
    billingClient: BillingClient,
    googleProductName: String,
    amazonProductName: String
) {
    // Null when the package manager reports no installer. True only when the installer name begins
    // with "com.amazon".
    val isAmazon =
        activity.packageManager.getInstallerPackageName(activity.packageName)?.startsWith("com.amazon")

    try {
        // A null result and a false result both take the Google path, so an app with no recorded
        // installer buys through Google Play.
        if (isAmazon == null || !isAmazon) {
            val flowParams = BillingFlowParams
                .newBuilder()
                .setSku(googleProductName)
                .setType(BillingClient.SkuType.SUBS)
                .build()
            billingClient.launchBillingFlow(activity, flowParams)
        } else {
            val userIdRequestId = PurchasingService.purchase(amazonProductName)
            Log.d(LOGGING_TAG, "Purchase request id=$userIdRequestId")
        }
    } catch (nullPointerException: NullPointerException) {
        // A NullPointerException from either branch of the try falls back to an Amazon purchase of
        // the same product.
        val userIdRequestId = PurchasingService.purchase(amazonProductName)
        Log.d(LOGGING_TAG, "Purchase request id=$userIdRequestId")
    }
}
