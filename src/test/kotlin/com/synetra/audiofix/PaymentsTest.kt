/*
 * Checks the purchase side of the app without a store connection. FakeBillingClient subclasses the
 * billing client and answers every query at once with fixed SKU details and purchases, so
 * BillingUtil and SubscriptionManager finish their work inside the calling line. The paywall tests
 * drive PaywallActivity through Selnodex's test hooks and route its result back into the main
 * screen. Selnodex state and Koin are reset after each test so no grant or paywall list leaks into
 * the next one.
 */
package com.synetra.audiofix

import android.app.Activity
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponseCode.OK
import com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED
import com.google.android.material.navigation.NavigationView
import com.selnodex.Selnodex
import com.synetra.audiofix.data.repository.BillingUtil
import com.synetra.audiofix.presentation.VideoFixActivity
import com.synetra.audiofix.utils.CommonSharedPreference
import com.synetra.audiofix.utils.SubscriptionManager
import com.synetra.payments.ui.PaywallActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import com.synetra.payments.R as PR

/** Play billing stand-in for the tests: answers OK with the given SKU details and purchases, records launches. */
class FakeBillingClient(
    private val skus: List<SkuDetails> = emptyList(),
    private val inApp: List<Purchase> = emptyList(),
    private val subs: List<Purchase> = emptyList()
) : BillingClient() {
    /**
     * Every params object passed to launchBillingFlow, in call order; tests read the launched SKUs
     * from it.
     */
    val launched = mutableListOf<BillingFlowParams>()
    /**
     * One shared OK result, returned by every call that reports success.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(OK).build()
    /**
     * Setup completes synchronously inside startConnection, so any query the listener starts also
     * runs before startConnection returns.
     */
    override fun startConnection(l: BillingClientStateListener) = l.onBillingSetupFinished(ok)
    /**
     * Subscription queries get the subs list; any other type gets the in-app list.
     */
    override fun queryPurchasesAsync(type: String, l: PurchasesResponseListener) =
        l.onQueryPurchasesResponse(ok, if (type == SkuType.SUBS) subs else inApp)
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = l.onSkuDetailsResponse(ok, skus)
    /**
     * Records the flow and reports OK without showing any purchase screen.
     */
    override fun launchBillingFlow(a: Activity, p: BillingFlowParams): BillingResult = ok.also { launched += p }
    override fun getConnectionState() = ConnectionState.CONNECTED
    override fun isReady() = true
    override fun isFeatureSupported(f: String) = ok
    override fun queryPurchases(t: String) = TODO()
    override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) {}
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) {}
    override fun endConnection() {}
    override fun launchPriceChangeConfirmationFlow(a: Activity, p: PriceChangeFlowParams, l: PriceChangeConfirmationListener) {}
    override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) {}
}

@RunWith(RobolectricTestRunner::class)
class PaymentsTest {
    /**
     * A getter, so each use reads the current test's application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Undoes the access grants and paywall lists that tests set through Selnodex's test hooks.
        Selnodex.resetForTest()
        stopKoin()
    }

    private fun idle() = ShadowLooper.idleMainLooper()

    private fun mainScreen(): VideoFixActivity {
        // commit() writes synchronously, so playerFirstRun is stored as false before the activity
        // reads it.
        app.getSharedPreferences("PREFERENCE", 0).edit().putBoolean("playerFirstRun", false).commit()
        return Robolectric.buildActivity(VideoFixActivity::class.java).setup().get().also { idle() }
    }

    private fun drawer(a: Activity) = a.findViewById<NavigationView>(R.id.navigationView).menu

    /**
     * Robolectric only records started activities, so the paywall is built by hand from the
     * recorded intent; that intent is also returned so a result can be delivered back under it.
     */
    private fun openPaywall(main: VideoFixActivity): Pair<PaywallActivity, android.content.Intent> {
        drawer(main).performIdentifierAction(R.id.upgrade, 0)
        val started = shadowOf(main).nextStartedActivityForResult
        val paywall = Robolectric.buildActivity(PaywallActivity::class.java, started.intent).setup().get()
        idle()
        return paywall to started.intent
    }

    private fun click(a: Activity, id: Int) { a.findViewById<View>(id).performClick(); idle() }

    @Test
    fun paywallFromDrawerListsProductsAndAnswersUnpaid() {
        val main = mainScreen()
        assertTrue(drawer(main).findItem(R.id.upgrade).isVisible)
        val paywall = openPaywall(main).first
        val products = paywall.findViewById<RecyclerView>(PR.id.products)
        // Rows must be bound already; the !! fails the test if a position has no view holder.
        fun row(i: Int) = products.findViewHolderForAdapterPosition(i)!!.itemView
        // Hidden fields read as "-", so in the lifetime row "-" means a hidden description and the
        // empty field a shown but empty period.
        fun shown(v: View, id: Int) = v.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) "${it.text}" else "-" }
        assertEquals(
            listOf(
                "Premium Lifetime|-||$19.99",
                "Premium Monthly|All filters, the equalizer and unlimited exports|1 month|$2.99",
                "Premium Yearly|Try it free for 7 days, then one payment a year|1 year|$14.99"
            ),
            (0..2).map { i -> listOf(PR.id.title, PR.id.description, PR.id.period, PR.id.price).joinToString("|") { shown(row(i), it) } }
        )
        assertEquals(listOf(false, false, true), (0..2).map { row(it).isSelected })
        val button = paywall.findViewById<TextView>(PR.id.button)
        val column = button.parent as android.view.ViewGroup // the rows have their own "description"
        // Only direct children of the button's parent are searched; single() also fails if that
        // column has none or several.
        val trialNote = (0 until column.childCount).map(column::getChildAt).single { it.id == PR.id.description }
        assertEquals("Start free trial" to View.VISIBLE, "${button.text}" to trialNote.visibility)
        row(1).performClick(); idle()
        // The note turns INVISIBLE, not GONE, so it still takes its space in the column.
        assertEquals("Subscribe" to View.INVISIBLE, "${button.text}" to trialNote.visibility)
        row(0).performClick(); idle()
        assertEquals("Buy once", "${button.text}")
        assertEquals(listOf(true, false, false), (0..2).map { row(it).isSelected })

        // With no access granted, buying leaves the paywall open, and restoring finds nothing.
        click(paywall, PR.id.button)
        assertFalse(paywall.isFinishing)
        click(paywall, PR.id.restore)
        assertEquals("Couldn't restore a purchase", ShadowToast.getTextOfLatestToast())
        assertFalse(paywall.isFinishing)

        val links = listOf(PR.id.faq, PR.id.privacy, PR.id.terms).map {
            click(paywall, it)
            shadowOf(paywall).nextStartedActivity.dataString
        }
        assertEquals(
            listOf(
                "https://www.vendor.example/faq",
                "https://www.vendor.example/termsandprivacy#privacy",
                "https://www.vendor.example/termsandprivacy#terms"
            ), links
        )
        click(paywall, PR.id.close)
        assertTrue(paywall.isFinishing)
    }

    @Test
    fun paywallErrorViewAndGrantedPurchaseSwapsDrawerItems() {
        // An empty paywall list makes the paywall show its error view instead of products; this
        // activity is built without an intent.
        Selnodex.paywallsForTest = emptyList()
        val empty = Robolectric.buildActivity(PaywallActivity::class.java).setup().get()
        idle()
        assertEquals(View.VISIBLE, empty.findViewById<View>(PR.id.error).visibility)
        assertEquals(View.GONE, empty.findViewById<View>(PR.id.paywall).visibility)
        click(empty, PR.id.error_button)
        assertTrue(empty.isFinishing)

        // Reset to null before the main screen opens the paywall again.
        Selnodex.paywallsForTest = null
        val main = mainScreen()
        // Granted before the purchase, so the button's purchase succeeds and the paywall closes
        // with RESULT_OK.
        Selnodex.grantAccessLevelForTest("premium")
        val (paywall, request) = openPaywall(main)
        click(paywall, PR.id.button)
        assertTrue(paywall.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(paywall).resultCode)
        // Robolectric does not deliver results on its own; this hands the paywall's result to the
        // main screen under the original request, and that is what swaps the drawer items.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, shadowOf(paywall).resultIntent)
        assertFalse(drawer(main).findItem(R.id.upgrade).isVisible)
        assertTrue(drawer(main).findItem(R.id.subscription).isVisible)
    }

    /**
     * Builds a purchase from its JSON; state 0 is read by the billing library as purchased, and
     * the token is derived from the SKU.
     */
    private fun purchase(sku: String, state: Int = 0) =
        Purchase("""{"productId":"$sku","purchaseState":$state,"purchaseToken":"t-$sku"}""", "sig")

    @Test
    fun billingUtilRecordsPurchasesAndResetsSubscriptions() {
        val prefs = CommonSharedPreference(app)
        val billing = BillingUtil(prefs)
        // Each connect swaps in a new client and reconnects, which re-queries both purchase types
        // before it returns.
        fun connect(inApp: List<Purchase>, subs: List<Purchase>) {
            billing.billingClient = FakeBillingClient(inApp = inApp, subs = subs)
            billing.startConnection()
        }
        // The six-month export and yearly equalizer subscriptions set both flags.
        connect(emptyList(), listOf(purchase("unlimited_exports_id_6"), purchase("equalizer_yearly")))
        assertTrue(prefs.isFullAccess())
        assertTrue(prefs.isEqPurchased())

        // Re-query: subscriptions are reset first, a pending one (state 4) grants nothing
        connect(emptyList(), listOf(purchase("equalizer_id", state = 4), purchase("unlimited_exports_id", state = 4)))
        assertFalse(prefs.isFullAccess())
        assertFalse(prefs.isEqPurchased())

        fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()
        // A cancelled update grants nothing even though it carries a purchase.
        billing.onPurchasesUpdated(result(USER_CANCELED), mutableListOf(purchase("equalizer_id")))
        assertFalse(prefs.isEqPurchased())
        billing.onPurchasesUpdated(result(OK), mutableListOf(purchase("full_access")))
        assertTrue(prefs.isFullAccess())
        // one-time full access outlives the subscription reset
        connect(emptyList(), emptyList())
        assertTrue(prefs.isFullAccess())
    }

    @Test
    fun subscriptionDialogsListCheapestFirstAndLaunchTappedProduct() {
        // Builds a subscription SKU; the price string is micros scaled to two decimals, e.g.
        // 1_990_000 / 10000 = 199, then / 100.0 = 1.99.
        fun sku(id: String, title: String, micros: Long) = SkuDetails(
            """{"productId":"$id","type":"subs","title":"$title (AudioFix: Fix Video Audio)","description":"d",""" +
                    """"price":"${micros / 10000 / 100.0}","price_amount_micros":$micros}"""
        )
        // Listed out of price order, so the cheapest-first order in the dialogs cannot come from
        // this list's order.
        val billing = FakeBillingClient(
            skus = listOf(
                sku("equalizer_yearly", "EQ year", 7_990_000), sku("equalizer_id", "EQ month", 1_990_000),
                sku("equalizer_6_months", "EQ half year", 4_990_000), sku("unlimited_exports_id_12", "Export year", 12_990_000),
                sku("unlimited_exports_id", "Export month", 2_990_000), sku("unlimited_exports_id_6", "Export half year", 6_990_000)
            )
        )
        // SubscriptionManager keeps its client in a static field; it is replaced through
        // reflection before getSkuDetails loads the six SKUs from it.
        SubscriptionManager::class.java.getDeclaredField("billingClient").apply { isAccessible = true }.set(null, billing)
        SubscriptionManager.getSkuDetails()
        val main = mainScreen()

        fun dialog(show: (Activity) -> Unit, tap: Int): List<String> {
            show(main)
            val dialog = ShadowDialog.getLatestDialog()
            val list = dialog.findViewById<ListView>(R.id.list)
            // The rows show the SKU title without the trailing parenthesized app name.
            val titles = (0 until list.adapter.count).map {
                "${list.adapter.getView(it, null, list).findViewById<TextView>(R.id.title).text}"
            }
            // Tapping the row at index tap launches that product's billing flow and must dismiss
            // the dialog.
            list.performItemClick(null, tap, tap.toLong())
            assertFalse(dialog.isShowing)
            return titles
        }
        // Index 1 is the half-year equalizer and index 2 the yearly export, so those two SKUs are
        // launched, in that order.
        assertEquals(listOf("EQ month", "EQ half year", "EQ year"), dialog(SubscriptionManager::showEqualizerSubscriptions, 1))
        assertEquals(listOf("Export month", "Export half year", "Export year"), dialog(SubscriptionManager::showExportSubscriptions, 2))
        // zzj(): the library's (obfuscated) getter of the SKU details a billing flow was launched for
        assertEquals(listOf("equalizer_6_months", "unlimited_exports_id_12"), billing.launched.map { it.zzj().single().sku })
    }
}
