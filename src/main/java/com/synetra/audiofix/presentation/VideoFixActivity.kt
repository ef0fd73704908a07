/*
 * Main screen that sends a first run to onboarding, otherwise sets up the toolbar, drawer and
 * navigation graph, and asks for the storage permissions. The review prompt waits until those
 * permissions are granted. The activity also starts a billing connection, and if its intent
 * carries a video URI it hands that URI to the shared viewModel and opens the player. Drawer items
 * lead to sharing, external links, the paywall, subscription management or a support email.
 * Premium state decides whether the drawer shows the upgrade item or the subscription item.
 */
package com.synetra.audiofix.presentation

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.setupWithNavController
import com.synetra.audiofix.R
import com.synetra.audiofix.data.repository.BillingUtil
import com.synetra.audiofix.domain.extensions.getSharedPreferenceValue
import com.synetra.audiofix.domain.utils.PERMISSIONS
import com.synetra.audiofix.domain.utils.PERMISSIONS_ALL
import com.synetra.audiofix.domain.utils.PREF_PLAYER_FIRST_RUN
import com.synetra.audiofix.presentation.base.BaseActivity
import com.synetra.audiofix.presentation.onboarding.OnboardingActivity
import com.synetra.audiofix.utils.CommonSharedPreference
import com.synetra.audiofix.utils.DialogUI
import com.synetra.audiofix.utils.getUUID
import com.synetra.payments.PaymentProcessor
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Main activity hosting the navigation drawer and the navigation graph
 */
class VideoFixActivity : BaseActivity() {

    /**
     * Built in setNavigation from the graph, with the drawer as the openable layout.
     */
    private lateinit var appBarConfiguration: AppBarConfiguration
    /**
     * Assigned in setNavigation; it must not be read before that call.
     */
    private lateinit var navController: NavController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On first run the flag is cleared in the "PREFERENCE" file and onboarding is started,
        // then the activity finishes and returns, so no layout, billing or intent handling happens
        // on that pass.
        if (getSharedPreferenceValue(PREF_PLAYER_FIRST_RUN)) {
            val prefs: SharedPreferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
            val editor: SharedPreferences.Editor = prefs.edit()
            editor.putBoolean(PREF_PLAYER_FIRST_RUN, false)
            editor.apply()
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            return
        }
        // The layout must be set before setNavigation, because it looks up the nav host, toolbar
        // and drawer views by ID.
        setContentView(R.layout.activity_audiofix)
        setSupportActionBar(findViewById(R.id.my_toolbar))

        setNavigation()

        // If any permission is missing it is requested, and setUI runs later from
        // onRequestPermissionsResult only when every permission ends up granted.
        if (!allPermissionsGranted()) {
            ActivityCompat.requestPermissions(
                this,
                PERMISSIONS,
                PERMISSIONS_ALL
            )
        } else {
            setUI()
        }
        // The billing client is initialised and then connected on every create that gets past the
        // first-run check, whatever the permission state.
        val billingUtil = BillingUtil(CommonSharedPreference(this))
        billingUtil.initBillingClient(this)
        billingUtil.startConnection()
        val intentValue = intent
        // A launch intent with a data URI opens the player directly; without data, the graph's
        // start destination stays.
        if (intentValue != null) {
            val uriSingle: Uri? = intentValue.data
            if (uriSingle != null) {
                viewModel.setVideoUri(uriSingle)
                findNavController(R.id.nav_host_fragment).navigate(R.id.player_fragment)
            }
        }
    }

    private fun setUI() {
        // The review request is made only when the first-run flag reads false.
        if (!getSharedPreferenceValue(PREF_PLAYER_FIRST_RUN)) {

            initReviewFlow()
        }

        // The flag is cleared here only if it still reads true.
        if (getSharedPreferenceValue(PREF_PLAYER_FIRST_RUN)) {
            val prefs: SharedPreferences = getSharedPreferences("PREFERENCE", MODE_PRIVATE)
            val editor: SharedPreferences.Editor = prefs.edit()
            editor.putBoolean(PREF_PLAYER_FIRST_RUN, false)
            editor.apply()
        }
    }


    /**
     * The review request runs asynchronously; the flow is launched only on success, and a failed
     * request is dropped silently.
     */
    private fun initReviewFlow() {
        // The Play Store decides whether the review dialog is shown.
        val manager =
            ReviewManagerFactory.create(this)

        val request = manager.requestReviewFlow()
        request.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                // We can get the ReviewInfo object
                val reviewInfo = task.result
                val flow =
                    manager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener {
                    // The flow has finished. No matter the result, we continue our app flow.
                }
            }
        }
    }

    private fun setNavigation() {
        navController = findNavController(R.id.nav_host_fragment)
        val graph = navController.graph


        // The graph's start destination becomes top-level, so there the toolbar icon opens the
        // drawer; the fallback returns false, reporting an up press it cannot handle as not
        // handled.
        appBarConfiguration = AppBarConfiguration.Builder(graph)
            .setOpenableLayout(findViewById<DrawerLayout>(R.id.drawerLayout))
            .setFallbackOnNavigateUpListener { false }

            .build()

        findViewById<Toolbar>(R.id.my_toolbar).setupWithNavController(
            navController, appBarConfiguration
        )

        findViewById<NavigationView>(R.id.navigationView).setNavigationItemSelectedListener {
            when (it.itemId) {
                // The shared text is built from the ShareAppText string formatted with this
                // package name.
                R.id.share ->
                    ShareCompat.IntentBuilder(this)
                        .setText(getString(R.string.ShareAppText, this.packageName))
                        .setType("text/plain")
                        .setSubject("Improve your videos with this App!")
                        .startChooser()
                R.id.twitter ->
                    openInBrowser(getString(R.string.app_tw_link))

                R.id.facebook ->
                    openInBrowser(getString(R.string.app_fb_link))

                // The paywall result comes back through onActivityResult, which may refresh the
                // menu.
                R.id.upgrade ->
                    PaymentProcessor.startPaywallForResult(this)

                R.id.tutorial ->
                    openInBrowser(getString(R.string.app_tutorial_link))
                R.id.subscription ->
                    openSubscription()
                R.id.faq ->
                    openInBrowser(getString(R.string.app_faq_link))

                R.id.review ->
                    DialogUI.RateUsDialog(this)

                R.id.contact ->
                    sendEmail()

            }

            // The drawer closes after any item is tapped, including IDs not listed above.
            if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START)) {
                findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START);
            }

            // Returning false leaves the tapped item unselected in the drawer.
            false
        }

        updateMenuItemsState()
    }

    private fun updateMenuItemsState() {

        // Exactly one of the two items is shown: with premium active, upgrade is hidden and
        // subscription is shown; otherwise it is the reverse.
        if (PaymentProcessor.isPremiumActive()) {
            findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.upgrade).isVisible =
                false
            findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.subscription).isVisible =
                true
        } else {
            findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.upgrade).isVisible = true
            findViewById<NavigationView>(R.id.navigationView).menu.findItem(R.id.subscription).isVisible =
                false
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The menu is refreshed only for a paywall result with premium now active, so a cancelled
        // or non-premium result leaves it unchanged.
        if (PaymentProcessor.isPaywallResult(requestCode, resultCode, data)) {
            if (PaymentProcessor.isPremiumActive()) {
                updateMenuItemsState()
            }
        }
    }

    override fun onBackPressed() {
        // Back closes an open drawer first, and only leaves the screen when the drawer is closed.
        if (findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed()
        }
    }

    private fun openSubscription() {
        try {
            // The URL is built in the callback: with a product ID "p" it ends in "?sku=p&package="
            // plus this package name, and with null it is the bare subscriptions page.
            PaymentProcessor.getVendorProductId("premium") {
                val url = "https://play.google.com/store/account/subscriptions" +
                        if (it != null) "?sku=${it}&package=$packageName" else ""
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(url)
                    )
                )
            }
        } catch (e: ActivityNotFoundException) {
            // This failure is only printed; the user sees no message.
            e.printStackTrace()

        }
    }

    /**
     * Composes a support email whose body lists the SDK level, install UUID, device and model, and
     * ends with "Issue - " for the user to fill in.
     */
    private fun sendEmail() {
        val i = Intent(Intent.ACTION_SEND)
        // The "message/rfc822" type asks for apps that handle email messages.
        i.type = "message/rfc822"
        i.putExtra(
            Intent.EXTRA_EMAIL,
            arrayOf(getString(R.string.app_contact_mail))
        )
        i.putExtra(Intent.EXTRA_SUBJECT, "AudioFix (Android)")
        i.putExtra(
            Intent.EXTRA_TEXT,
            ("App version: 2.4.4" + "\nSDK: " + Build.VERSION.SDK_INT
                    + "\nUUID: " + getUUID(this) + "\nDevice: " + Build.DEVICE + "\nModel: " + Build.MODEL
                    + "\n\nIssue - ")
        )
        try {
            startActivity(
                Intent.createChooser(
                    i,
                    getString(R.string.ic_menu_contact)
                )
            )
        } catch (ex: ActivityNotFoundException) {
            // When no app can take the chooser, the exception is recorded to Crashlytics and a
            // short toast is shown.
            FirebaseCrashlytics.getInstance().recordException(ex)
            Toast.makeText(
                this,
                R.string.mail_client_error,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Sends a view intent for the link, to be handled by whichever app claims that URI.
     */
    private fun openInBrowser(linkValue: String) {
        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(linkValue)
        startActivity(i)
    }


    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the request code used in onCreate is handled; other codes are ignored.
        if (requestCode == PERMISSIONS_ALL) {
            // An empty grantResults means the request was interrupted, and the state is re-checked
            // for each permission rather than read from grantResults.
            if (grantResults.isNotEmpty() && allPermissionsGranted()) {
                setUI()
            } else {
                Toast.makeText(
                    this, "error", Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * Returns false at the first permission that is not granted, and true only when every entry in
     * PERMISSIONS is granted.
     */
    private fun allPermissionsGranted(): Boolean {
        for (permission in PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }
}
