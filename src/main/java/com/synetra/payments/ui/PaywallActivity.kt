/*
 * Shows a paywall: it loads the paywall named by the intent's paywall-id extra, fills the header
 * and product list, and lets the user buy the selected product or restore purchases through
 * PaymentProcessor callbacks. Confirmed success sets RESULT_OK with the launching intent and
 * finishes. Closing, the error button and a failed load finish without setting a result, so the
 * caller gets the default canceled result. The spinner hides once the paywall callback returns,
 * whether or not a paywall arrived.
 */
package com.synetra.payments.ui

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.selnodex.models.PaywallModel
import com.selnodex.models.ProductModel
import com.selnodex.models.PurchaserInfoModel
import com.synetra.payments.PaymentPreferences
import com.synetra.payments.PaymentProcessor
import com.synetra.payments.common.ARG_PAYWALL_ID
import com.synetra.payments.databinding.ActivityPaywallBinding
import com.synetra.payments.ui.products.ProductAdapter

class PaywallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPaywallBinding

    /**
     * Set only while a restore runs and cleared in its callback, so every restore tap shows a
     * fresh dialog.
     */
    var progressDialog : ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityPaywallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.close.setOnClickListener {
            finish()
        }

        binding.errorButton.setOnClickListener {
            finish()
        }

        binding.faq.setOnClickListener {
            openLink(this, "https://www.vendor.example/faq")
        }

        binding.privacy.setOnClickListener {
            openLink(this, "https://www.vendor.example/termsandprivacy#privacy")
        }

        binding.terms.setOnClickListener {
            openLink(this, "https://www.vendor.example/termsandprivacy#terms")
        }

        binding.restore.setOnClickListener {
            progressDialog = ProgressDialog.show(this, "Restore purchase", "Please wait")
            PaymentProcessor.restorePurchases { purchaserInfo ->
                progressDialog?.dismiss()
                progressDialog = null

                // Success needs both non-null purchaser info and PaymentPreferences reporting
                // premium active. Otherwise the dialog is already gone, a failure toast shows, and
                // the screen stays open.
                if (purchaserInfo != null && PaymentPreferences.isPremiumActive()) {
                    toast("The purchase has been restored!")
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                } else
                    toast("Couldn't restore a purchase")
            }
        }

        binding.button.setOnClickListener {
            // The safe cast gives null while the list has no ProductAdapter (paywall not loaded or
            // failed), so a tap then does nothing.
            val selectedProduct = (binding.products.adapter as? ProductAdapter)?.selectedProduct
            if (selectedProduct != null)
                PaymentProcessor.purchase(this, selectedProduct) { purchaserInfo ->
                    processPurchase(purchaserInfo, selectedProduct)
                }
        }

        // Null when the launcher passed no paywall id, and passed on as is to getPaywall.
        val paywallId = intent.extras?.getString(ARG_PAYWALL_ID)

        PaymentProcessor.getPaywall(paywallId) { paywall ->
            if (paywall != null) {
                PaymentProcessor.logView(paywall)

                val headerText = paywall.customPayload?.get("headerText") as String?
                val headerQuote = paywall.customPayload?.get("headerQuote") as String?
                binding.title.text = headerText
                binding.header.text = "\"$headerQuote\""

                // Each selection change refreshes the button label and the trial note for the
                // newly picked product.
                val productAdapter = ProductAdapter(paywall.products) { selectedProduct ->
                    updateProductDetails(paywall, selectedProduct)
                }
                binding.products.adapter = productAdapter

                // Sets the button and note for the adapter's starting selection before the user
                // picks anything.
                updateProductDetails(paywall, productAdapter.selectedProduct)

                binding.paywall.visibility = View.VISIBLE
            } else
                binding.error.visibility = View.VISIBLE
            binding.progress.visibility = View.GONE
        }
    }

    private fun updateProductDetails(paywall: PaywallModel, selectedProduct: ProductModel) {
        // The button label comes from the paywall payload under a key chosen by product type. A
        // missing key leaves the label null.
        val ctaText = paywall.customPayload?.get(getActiveCtaText(selectedProduct)) as String?
        binding.button.text = ctaText
        // INVISIBLE rather than GONE keeps the description's space, so the layout doesn't jump
        // when switching between trial and non-trial products.
        binding.description.visibility = if (selectedProduct.freeTrialPeriod == null) View.INVISIBLE else View.VISIBLE
    }

    private fun processPurchase(purchaserInfo: PurchaserInfoModel?, product: ProductModel) {
        // Counts only an active access level tied to the product just bought. For example, info
        // whose only active level belongs to another product won't close the screen, and no toast
        // shows then.
        val level = purchaserInfo?.accessLevels?.values?.firstOrNull { it.vendorProductId == product.vendorProductId && it.isActive }
        if (level != null) {
            toast("You're subscribed!")
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * No subscription period means a one-time purchase, "ctaTextPurchase". A subscription gives
     * "ctaTextTrial" when it has a free trial and "ctaTextSubscription" when it has none.
     */
    private fun getActiveCtaText(product: ProductModel): String {
        return if (product.subscriptionPeriod == null)
            "ctaTextPurchase"
        else {
            if (product.freeTrialPeriod != null)
                "ctaTextTrial"
            else
                "ctaTextSubscription"
        }
    }

    /**
     * Any failure to start a viewer, such as no app handling the link, is caught and shown as a
     * toast instead of ending the activity.
     */
    private fun openLink(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            toast("Failed to open link")
        }
    }

    fun toast(text: String?) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}
