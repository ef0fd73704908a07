/*
 * Starts the app with a premium subscription already granted, then checks that start-up records it
 * and that the drawer offers subscription management. The grant comes first because the
 * application is created lazily, only when it is first requested.
 */
package com.synetra.audiofix

import android.net.Uri
import android.os.Looper
import com.google.android.material.navigation.NavigationView
import com.selnodex.Selnodex
import com.synetra.audiofix.domain.extensions.setSharedPreferenceValue
import com.synetra.audiofix.domain.utils.PREF_PLAYER_FIRST_RUN
import com.synetra.audiofix.presentation.VideoFixActivity
import com.synetra.payments.PaymentProcessor
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication

/**
 * Payments start-up and the premium side of the drawer. Its own class (own JVM): androidx.startup
 * runs each initializer once per process, so this must be the process's only app start.
 */
@RunWith(RobolectricTestRunner::class)
class PremiumStartTest {

    @After
    fun stopApp() {
        Selnodex.resetForTest()
        stopKoin()
    }

    @Test
    @LazyApplication(LazyApplication.LazyLoad.ON)
    fun startUpStoresThePurchasedLevelAndTheDrawerOffersTheSubscription() {
        // Must precede getApplication: the payments initializers read the grant while the app
        // starts.
        Selnodex.grantAccessLevelForTest("premium", "audiofix.premium.year")
        val app = RuntimeEnvironment.getApplication() // the app starts now, with its providers
        // Runs whatever the start-up posted to the main looper before premium is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(PaymentProcessor.isPremiumActive())

        app.setSharedPreferenceValue(PREF_PLAYER_FIRST_RUN, false)
        val activity = Robolectric.buildActivity(VideoFixActivity::class.java).setup().get()
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        // Premium swaps the upgrade item for the subscription item.
        assertFalse(menu.findItem(R.id.upgrade).isVisible)
        assertTrue(menu.findItem(R.id.subscription).isVisible)

        menu.performIdentifierAction(R.id.subscription, 0)
        shadowOf(Looper.getMainLooper()).idle()
        // Managing the subscription opens the store's subscription page for the granted SKU and
        // this package.
        assertEquals(
            Uri.parse("https://play.google.com/store/account/subscriptions?sku=audiofix.premium.year&package=com.synetra.audiofix"),
            shadowOf(activity).nextStartedActivity.data
        )
    }
}
