/*
 * Tracks in-app and subscription purchases through the Play Billing client and turns them into
 * access flags in local storage. initBillingClient must be called before startConnection, since
 * both act on the nullable client and otherwise do nothing. Once setup succeeds, existing
 * purchases are queried; later purchases arrive through onPurchasesUpdated. Both paths go through
 * processPurchases, which only ever sets flags on.
 */
package com.synetra.audiofix.data.repository

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.synetra.audiofix.utils.CommonSharedPreference
import timber.log.Timber

class BillingUtil(private val localStorage: CommonSharedPreference) :
    PurchasesUpdatedListener {

    var billingClient: BillingClient? = null

    fun initBillingClient(context: Context) {
        billingClient = BillingClient
            .newBuilder(context)
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    fun startConnection() {
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    queryPurchases()
                }
            }

            override fun onBillingServiceDisconnected() {}
        })
    }

    private fun queryPurchases() {
        billingClient?.queryPurchasesAsync(BillingClient.SkuType.INAPP) { _, inAppPurchasesList ->
            Timber.d("inAppPurchasesList: ${inAppPurchasesList.size}")
            processPurchases(inAppPurchasesList)
        }

        // Subscription access is reset and then re-granted from the active subscriptions
        billingClient?.queryPurchasesAsync(BillingClient.SkuType.SUBS) { _, subsPurchasesList ->
            Timber.d("subsPurchasesList: ${subsPurchasesList.size}")
            localStorage.setApplicationFullAccessSubscription(false)
            localStorage.setEqualizerSubscription(false)
            processPurchases(subsPurchasesList)
        }
    }

    private fun processPurchases(purchasesList: List<Purchase>?) {
        purchasesList?.forEach { purchase ->
            Timber.d("purchase: $purchase")

            // Pending purchases are skipped, so access is granted only once payment has completed.
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) {
                return@forEach
            }

            // Only the first SKU of each purchase is checked; for example, a purchase whose first
            // SKU is equalizer_yearly sets the equalizer flag and nothing else.
            if (EXPORT_SKU_IDS.contains(purchase.skus.first())) {
                localStorage.setApplicationFullAccessSubscription(true)
            }

            if (EQUALIZER_SKU_IDS.contains(purchase.skus.first())) {
                localStorage.setEqualizerSubscription(true)
            }

            // Unlike the two subscription flags, this one-time grant is never reset by this class.
            if (purchase.skus.first() == "full_access") {
                localStorage.setApplicationFullAccess()
            }
        }
    }

    override fun onPurchasesUpdated(
        billingResult: BillingResult,
        purchases: MutableList<Purchase>?
    ) {
        // Cancelled or failed purchase flows leave the stored flags unchanged.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            processPurchases(purchases)
        }
    }
}
