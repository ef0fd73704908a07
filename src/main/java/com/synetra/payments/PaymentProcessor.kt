/*
 * Wraps Selnodex calls in callbacks that receive null whenever the SDK reports an error. After a
 * purchase or restore, it copies the premium level's state into PaymentPreferences, and contract
 * queries answer from that cache instead of the network. Paywalls are launched through
 * `PaywallActivity` under REQUEST_CODE, and results are recognised by that code.
 */
package com.synetra.payments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.selnodex.Selnodex
import com.selnodex.models.PaywallModel
import com.selnodex.models.ProductModel
import com.selnodex.models.PurchaserInfoModel
import com.synetra.payments.common.DEFAULT_PAYWALL
import com.synetra.payments.common.PaymentProcessorContract
import com.synetra.payments.ui.PaywallActivity

import timber.log.Timber

object PaymentProcessor : PaymentProcessorContract {
    internal fun getPaywall(
        paywallId: String? = null,
        callback: (paywall: PaywallModel?) -> Unit
    ) {
        // A null id falls back to DEFAULT_PAYWALL.
        val developerId = paywallId ?: DEFAULT_PAYWALL
        // A null list means the fetch failed, so the callback gets null. Otherwise it gets the
        // first paywall whose `developerId` matches, or null if none does.
        Selnodex.getPaywalls { paywalls, _, error ->
            when(paywalls) {
                null -> {
                    Timber.d(error, "getPaywalls error")
                    callback(null)
                }
                else -> {
                    val paywall = paywalls.find {
                        it.developerId == developerId
                    }
                    when(paywall) {
                        null -> callback(null)
                        else -> {
                            Timber.d("getPaywall: $paywall")
                            callback(paywall)
                        }
                    }
                }
            }
        }
    }

    internal fun purchase(
        activity: Activity,
        productModel: ProductModel,
        callback: (purchaserInfo: PurchaserInfoModel?) -> Unit
    ) {
        // The premium flag is stored before the error is checked, so every outcome overwrites it.
        // If the info is null or lacks a "premium" level, `null == true` yields false and premium
        // is stored as inactive.
        Selnodex.makePurchase(
            activity = activity,
            product = productModel,
            callback = { purchaserInfo, _, _, _, error ->
                PaymentPreferences.setPremiumActive(
                    active = purchaserInfo?.accessLevels
                        ?.get(PREMIUM)
                        ?.isActive == true
                )
                when(error) {
                    null -> {
                        Timber.d("purchase: ${purchaserInfo?.toString()}")
                        callback(purchaserInfo)
                    }
                    else -> {
                        Timber.d(error, "purchase error")
                        callback(null)
                    }
                }
            }
        )
    }

    /**
     * Unlike purchase and restore, this does not touch PaymentPreferences; callers decide what to
     * store.
     */
    internal fun getPurchaseInfo(callback: (purchaserInfo: PurchaserInfoModel?) -> Unit) {
        Selnodex.getPurchaserInfo {purchaserInfo, error ->
            when(error) {
                null -> {
                    Timber.d("getPurchaseInfo: ${purchaserInfo?.toString()}")
                    callback(purchaserInfo)
                }
                else -> {
                    Timber.d(error, "getPurchaseInfo error")
                    callback(null)
                }
            }

        }
    }

    internal fun restorePurchases(callback: (purchaserInfo: PurchaserInfoModel?) -> Unit) {
        // Same flag update as in `purchase`, again applied before the error branch.
        Selnodex.restorePurchases { purchaserInfo, _, error ->
            PaymentPreferences.setPremiumActive(
                active = purchaserInfo?.accessLevels
                    ?.get(PREMIUM)
                    ?.isActive == true
            )

            when(error) {
                null -> {
                    Timber.d("restorePurchases: ${purchaserInfo?.toString()}")
                    callback(purchaserInfo)
                }
                else -> {
                    Timber.d(error, "restorePurchases error")
                    callback(null)
                }
            }

        }
    }

    internal fun logView(paywall: PaywallModel) {
        Selnodex.logShowPaywall(paywall)
    }

    // implementation PaymentProcessorContract

    override fun isAccessLevelActive(accessLevel: String): Boolean {
        // Reads only the local cache, so the result reflects the last stored write, not the
        // server's current state.
        return PaymentPreferences.isAccessLevelActive(accessLevel = accessLevel)
    }

    /**
     * Answers asynchronously through `getPurchaseInfo`. The callback gets null when the fetch
     * fails or the level is absent.
     */
    override fun getVendorProductId(accessLevel: String, callback: (productId: String?) -> Unit) {
        getPurchaseInfo {
            callback(it?.accessLevels?.get(accessLevel)?.vendorProductId)
        }
    }

    /**
     * Cache read, as in `isAccessLevelActive`.
     */
    override fun isPremiumActive(): Boolean {
        return PaymentPreferences.isPremiumActive()
    }

    /**
     * When `paywallData` is given, its entries are copied into the intent extras.
     */
    override fun getPaywallIntent(context: Context, paywallData: Bundle?): Intent {
        return Intent(context, PaywallActivity::class.java).apply {
            paywallData?.let {
                this.putExtras(paywallData)
            }
        }
    }

    override fun startPaywallForResult(activity: Activity, paywallData: Bundle?) {
        activity.startActivityForResult(
            getPaywallIntent(activity, paywallData),
            REQUEST_CODE
        )
    }

    /**
     * `requireContext` throws if the fragment is not attached.
     */
    override fun startPaywallForResult(fragment: Fragment, paywallData: Bundle?) {
        fragment.startActivityForResult(
            getPaywallIntent(fragment.requireContext(), paywallData),
            REQUEST_CODE
        )
    }

    /**
     * The match uses the request code alone; `resultCode` and `data` are not inspected.
     */
    override fun isPaywallResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return requestCode == REQUEST_CODE
    }
}
