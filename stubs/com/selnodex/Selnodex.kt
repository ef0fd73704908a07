/*
 * Stand-in for the Selnodex payments SDK (server-backed, not served here). Own code written from
 * the app's calls, not the vendor's source.
 *
 * What it does:
 * - activate(context, apiKey) records the key; every request before it answers with an error.
 * - getPaywalls reads the paywalls from its data file paywalls.json (a class path resource beside
 *   this class) instead of a server.
 * - It answers unpaid: makePurchase fails with an error (and purchaser info without any active
 *   access level), restorePurchases and getPurchaserInfo find no active access level.
 * - Only tests may change that, through grantAccessLevelForTest / paywallsForTest / resetForTest.
 *   Nothing in the app or its start code calls them.
 * - Callbacks are delivered on the main thread, later, as a network answer would be.
 */
package com.selnodex

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import com.selnodex.internal.utils.DefaultNetworkLogger
import com.selnodex.internal.utils.KinesisNetworkLogger
import com.selnodex.internal.utils.Logger
import com.selnodex.internal.utils.NetworkLogger
import com.selnodex.models.AccessLevelInfoModel
import com.selnodex.models.PaywallModel
import com.selnodex.models.ProductModel
import com.selnodex.models.PurchaserInfoModel
import com.selnodex.utils.SelnodexError
import com.selnodex.utils.SelnodexLogLevel
import org.json.JSONArray
import org.json.JSONObject

object Selnodex {

    private const val PAYWALLS_FILE = "paywalls.json"
    private const val PROFILE_ID = "standin-profile"

    private val networkLogger: NetworkLogger = DefaultNetworkLogger()
    private val analyticsLogger: NetworkLogger = KinesisNetworkLogger()

    @Volatile
    private var apiKey: String? = null

    /** Access levels granted by a test: name -> vendor product id of the level. */
    private val grantedAccessLevels = LinkedHashMap<String, String>()

    /**
     * Tests only: when not null, getPaywalls answers with this list instead of the data file
     * (e.g. an empty list to simulate "no main-android paywall").
     */
    @VisibleForTesting
    @Volatile
    var paywallsForTest: List<PaywallModel>? = null

    @Suppress("UNUSED_PARAMETER")
    fun activate(context: Context, apiKey: String) {
        require(apiKey.isNotBlank()) { "Selnodex.activate needs an API key" }
        this.apiKey = apiKey
        networkLogger.logRequest { "activate" }
    }

    fun setLogLevel(logLevel: SelnodexLogLevel) {
        Logger.logLevel = logLevel.value
    }

    fun getPaywalls(
        callback: (paywalls: List<PaywallModel>?, products: List<ProductModel>?, error: SelnodexError?) -> Unit
    ) {
        networkLogger.logRequest { "GET paywalls" }
        val error = notActivatedError()
        if (error != null) {
            deliver { callback(null, null, error) }
            return
        }
        val paywalls = try {
            paywallsForTest ?: readPaywalls()
        } catch (e: Exception) {
            val readError = SelnodexError("Could not read $PAYWALLS_FILE", e)
            networkLogger.logError { "GET paywalls: ${e.message}" }
            deliver { callback(null, null, readError) }
            return
        }
        networkLogger.logResponse { "paywalls: ${paywalls.map { it.developerId }}" }
        val products = paywalls.flatMap { it.products }.distinctBy { it.vendorProductId }
        deliver { callback(paywalls, products, null) }
    }

    @Suppress("UNUSED_PARAMETER")
    fun makePurchase(
        activity: Activity,
        product: ProductModel,
        callback: (
            purchaserInfo: PurchaserInfoModel?,
            purchaseToken: String?,
            orderId: String?,
            product: ProductModel?,
            error: SelnodexError?
        ) -> Unit
    ) {
        networkLogger.logRequest { "purchase ${product.vendorProductId}" }
        val error = notActivatedError()
        if (error != null) {
            deliver { callback(null, null, null, product, error) }
            return
        }
        if (grantedAccessLevels.isEmpty()) {
            val message = "Purchase of ${product.vendorProductId} failed: billing is unavailable"
            networkLogger.logError { message }
            val info = purchaserInfo()
            deliver { callback(info, null, null, product, SelnodexError(message)) }
            return
        }
        // A granted level is now held through the product just bought.
        for (entry in grantedAccessLevels.entries) entry.setValue(product.vendorProductId)
        val info = purchaserInfo()
        networkLogger.logResponse { "purchase: $info" }
        deliver {
            callback(
                info,
                "standin-token-${product.vendorProductId}",
                "standin-order-${product.vendorProductId}",
                product,
                null
            )
        }
    }

    fun getPurchaserInfo(
        callback: (purchaserInfo: PurchaserInfoModel?, error: SelnodexError?) -> Unit
    ) {
        networkLogger.logRequest { "GET purchaser info" }
        val error = notActivatedError()
        if (error != null) {
            deliver { callback(null, error) }
            return
        }
        val info = purchaserInfo()
        networkLogger.logResponse { "purchaser info: $info" }
        deliver { callback(info, null) }
    }

    fun restorePurchases(
        callback: (
            purchaserInfo: PurchaserInfoModel?,
            restoredProductIds: List<String>?,
            error: SelnodexError?
        ) -> Unit
    ) {
        networkLogger.logRequest { "restore purchases" }
        val error = notActivatedError()
        if (error != null) {
            deliver { callback(null, null, error) }
            return
        }
        val info = purchaserInfo()
        val restored = info.accessLevels.values.map { it.vendorProductId }.distinct()
        networkLogger.logResponse { "restore: $info" }
        deliver { callback(info, restored, null) }
    }

    fun logShowPaywall(paywall: PaywallModel) {
        analyticsLogger.logRequest { "paywall_showed ${paywall.developerId} (${paywall.variationId})" }
    }

    /**
     * Tests only (nothing in the app or its start code may call it): from now on purchaser info
     * reports the access level [name] active, held through [vendorProductId], and makePurchase
     * succeeds (the level is then held through the bought product).
     */
    @VisibleForTesting
    fun grantAccessLevelForTest(name: String, vendorProductId: String = "") {
        grantedAccessLevels[name] = vendorProductId
    }

    /** Tests only: drops granted access levels and paywallsForTest. */
    @VisibleForTesting
    fun resetForTest() {
        grantedAccessLevels.clear()
        paywallsForTest = null
    }

    private fun notActivatedError(): SelnodexError? =
        if (apiKey == null) SelnodexError("Selnodex is not activated") else null

    private fun purchaserInfo() = PurchaserInfoModel(
        profileId = PROFILE_ID,
        accessLevels = grantedAccessLevels.entries.associate { (name, productId) ->
            name to AccessLevelInfoModel(id = name, isActive = true, vendorProductId = productId)
        }
    )

    private fun deliver(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    private fun readPaywalls(): List<PaywallModel> {
        val stream = Selnodex::class.java.getResourceAsStream(PAYWALLS_FILE)
            ?: throw IllegalStateException("$PAYWALLS_FILE is not on the class path")
        val root = JSONObject(stream.bufferedReader().use { it.readText() })
        return root.getJSONArray("paywalls").objects().map { paywall ->
            PaywallModel(
                developerId = paywall.getString("developerId"),
                variationId = paywall.getString("variationId"),
                name = paywall.getString("name"),
                products = paywall.getJSONArray("products").objects().map { readProduct(it) },
                customPayload = paywall.optJSONObject("customPayload")?.let { readPayload(it) }
            )
        }
    }

    private fun readProduct(product: JSONObject) = ProductModel(
        vendorProductId = product.getString("vendorProductId"),
        localizedTitle = product.getString("localizedTitle"),
        localizedDescription = product.getString("localizedDescription"),
        localizedPrice = product.stringOrNull("localizedPrice"),
        subscriptionPeriod = product.stringOrNull("subscriptionPeriod"),
        localizedSubscriptionPeriod = product.stringOrNull("localizedSubscriptionPeriod"),
        freeTrialPeriod = product.stringOrNull("freeTrialPeriod"),
        localizedFreeTrialPeriod = product.stringOrNull("localizedFreeTrialPeriod")
    )

    private fun readPayload(payload: JSONObject): Map<String, Any> {
        val map = LinkedHashMap<String, Any>()
        for (key in payload.keys()) {
            if (!payload.isNull(key)) map[key] = payload.get(key)
        }
        return map
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    private fun JSONObject.stringOrNull(name: String): String? =
        if (isNull(name)) null else getString(name)
}
