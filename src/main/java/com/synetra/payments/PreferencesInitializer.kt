/*
 * Makes PaymentPreferences ready at app startup via androidx.startup: create passes the context to
 * PaymentPreferences.init and returns that same object, and no other initializer has to run first.
 */
package com.synetra.payments

import android.content.Context
import androidx.startup.Initializer

class PreferencesInitializer : Initializer<PaymentPreferences> {

    override fun create(context: Context): PaymentPreferences {
        PaymentPreferences.init(context)
        return PaymentPreferences
    }

    override fun dependencies(): List<Class<out Initializer<*>>> {
        return listOf()
    }
}
