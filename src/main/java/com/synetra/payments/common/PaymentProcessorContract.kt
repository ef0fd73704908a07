/*
 * Declares what a payment processor offers callers: starting the paywall for a result from an
 * activity or fragment, recognising that result, building the paywall intent, looking up a vendor
 * product id for an access level through a callback, and checking whether access is active.
 */
package com.synetra.payments.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment

interface PaymentProcessorContract {

    fun startPaywallForResult(
        activity: Activity,
        extras: Bundle? = null
    )

    fun startPaywallForResult(
        fragment: Fragment,
        extras: Bundle? = null
    )

    fun isPaywallResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean

    fun getPaywallIntent(
        context: Context,
        extras: Bundle? = null
    ): Intent

    fun getVendorProductId(accessLevel: String, callback: (String?) -> Unit)

    fun isAccessLevelActive(accessLevel: String): Boolean

    fun isPremiumActive(): Boolean
}
