/*
 * Loads subscription offers from Google Play Billing and lets the user choose and buy one through
 * a dialog. start must run first: it builds the shared billing client, and once the connection
 * reports OK it queries subscription details for both ID lists and caches them as Product entries
 * in products. The show functions read that cache, keep one family by ID prefix, sort it by price
 * and list it in a dialog. Tapping a row launches the purchase flow for that entry's SkuDetails
 * and closes the dialog. Until a query succeeds, the dialogs list nothing.
 */
package com.synetra.audiofix.utils

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetailsParams
import com.synetra.audiofix.R
import timber.log.Timber

object SubscriptionManager {
    /**
     * Removes a trailing parenthesised part and the space before it from store titles, so
     * "Equalizer yearly (My App)" becomes "Equalizer yearly"; a title without one is left
     * unchanged.
     */
    private val SKU_TITLE_REGEX = Regex("(?> \\(.+?\\))$")

    /**
     * Null until start runs; getSkuDetails and launchBillingFlow do nothing while it is null.
     */
    private var billingClient: BillingClient? = null

    val EQUALIZER_SKU_IDS = listOf("equalizer_id", "equalizer_6_months", "equalizer_yearly")
    val EXPORT_SKU_IDS = listOf("unlimited_exports_id", "unlimited_exports_id_6", "unlimited_exports_id_12")

    /**
     * Filled by getSkuDetails and read by the dialog filters; each successful query replaces its
     * whole contents.
     */
    private val products = mutableListOf<Product>()

    fun start(context: Context) {
        val billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener { _, _ -> }
            .build()

        this.billingClient = billingClient

        // The connection is asynchronous, so details are requested only from the setup callback,
        // and only when the response code is OK.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    getSkuDetails()
                } else {
                    Timber.d("Failed to establish billing connection")
                }
            }

            override fun onBillingServiceDisconnected() {
            }
        })
    }

    internal fun getSkuDetails() {
        val skuDetailsParams = SkuDetailsParams.newBuilder()
            .setSkusList(EQUALIZER_SKU_IDS + EXPORT_SKU_IDS)
            .setType(BillingClient.SkuType.SUBS)
            .build()

        billingClient?.querySkuDetailsAsync(skuDetailsParams) { _, skuDetailsList ->
            if (!skuDetailsList.isNullOrEmpty()) {
                skuDetailsList.forEach { Timber.d(it.toString()) }
                // Cleared first so that repeated queries do not duplicate entries; a null or empty
                // result skips this and keeps the previous cache.
                products.clear()
                products.addAll(skuDetailsList.map {
                    Product(
                        id = it.sku,
                        title = it.title.replace(SKU_TITLE_REGEX, ""),
                        description = it.description,
                        price = it.price,
                        skuDetails = it
                    )
                })
            } else {
                Timber .d("Failed to load sku details")
            }
        }
    }

    /**
     * The "equalizer" prefix matches every ID in EQUALIZER_SKU_IDS, and sorting by
     * priceAmountMicros puts the cheapest plan first.
     */
    private fun getEqualizerSubscriptions() = products
        .filter { it.id.startsWith("equalizer") }
        .sortedBy { it.skuDetails.priceAmountMicros }

    private fun getExportSubscriptions() = products
        .filter { it.id.startsWith("unlimited_exports") }
        .sortedBy { it.skuDetails.priceAmountMicros }

    fun showEqualizerSubscriptions(activity: Activity) = showDialog(
        activity = activity,
        textRes = R.string.subscription_equalizer_dialog_message,
        products = getEqualizerSubscriptions()
    )

    fun showExportSubscriptions(activity: Activity) = showDialog(
        activity = activity,
        textRes = R.string.subscription_export_dialog_message,
        products = getExportSubscriptions()
    )

    fun showEqualizerSubscriptionWarning(activity: Activity) {
        AlertDialog.Builder(activity)
            .setMessage(R.string.purchase_equalizer_before_exports_warning)
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    private fun showDialog(activity: Activity, textRes: Int, products: List<Product>) {
        val view = LayoutInflater
            .from(activity)
            .inflate(R.layout.dialog_products, null)

        view.findViewById<TextView>(R.id.message)?.setText(textRes)

        val listView = view.findViewById<ListView>(R.id.list)
        listView.adapter = ProductAdapter(activity, products)
        listView.choiceMode = ListView.CHOICE_MODE_SINGLE

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.subscription_dialog_title)
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .show()

        // position indexes the same products list that was given to the adapter, so the tapped row
        // and the purchased entry match.
        listView.setOnItemClickListener { parent, view, position, id ->
            launchBillingFlow(activity, products[position])
            dialog.dismiss()
        }
    }

    private fun launchBillingFlow(activity: Activity, product: Product) {
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(product.skuDetails)
            .build()

        billingClient?.launchBillingFlow(activity, billingFlowParams)
    }
}
