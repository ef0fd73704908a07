/*
 * Opens the main screen with the first-run flag already cleared and checks what it does there. One
 * test follows the storage-permission request through a denial and a grant. The other taps every
 * drawer item and checks the intent, chooser, dialog or paywall launch it produces.
 */
package com.synetra.audiofix

import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.google.android.material.navigation.NavigationView
import com.synetra.audiofix.domain.extensions.setSharedPreferenceValue
import com.synetra.audiofix.domain.utils.PERMISSIONS
import com.synetra.audiofix.domain.utils.PERMISSIONS_ALL
import com.synetra.audiofix.domain.utils.PREF_PLAYER_FIRST_RUN
import com.synetra.audiofix.presentation.VideoFixActivity
import com.synetra.audiofix.utils.getUUID
import com.synetra.payments.ui.PaywallActivity
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Storage permissions and the drawer on the main screen of a later (not first) launch. */
@RunWith(RobolectricTestRunner::class)
class DrawerTest {

    private lateinit var activity: VideoFixActivity

    @Before
    fun launchMainScreen() {
        // Cleared before the activity is built, so it opens the main screen instead of handing off
        // to onboarding.
        RuntimeEnvironment.getApplication().setSharedPreferenceValue(PREF_PLAYER_FIRST_RUN, false)
        activity = Robolectric.buildActivity(VideoFixActivity::class.java).setup().get()
    }

    @After
    fun stopApp() = stopKoin()

    @Test
    fun mainScreenAsksForStoragePermissionsAndAnswersBothWays() {
        // The activity asks for storage permissions during setup, so the request is already
        // recorded.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PERMISSIONS_ALL, request.requestCode)
        assertArrayEquals(PERMISSIONS, request.requestedPermissions)

        activity.onRequestPermissionsResult(PERMISSIONS_ALL, PERMISSIONS, intArrayOf(PERMISSION_DENIED, PERMISSION_DENIED))
        assertEquals("error", ShadowToast.getTextOfLatestToast())

        // Granting at the application level makes later permission checks pass, matching the
        // granted result reported next.
        shadowOf(activity.application).grantPermissions(*PERMISSIONS)
        activity.onRequestPermissionsResult(PERMISSIONS_ALL, PERMISSIONS, intArrayOf(PERMISSION_GRANTED, PERMISSION_GRANTED))
        shadowOf(Looper.getMainLooper()).idle() // the review flow's answers
        // The count covers the whole test, so the denial's toast is still the only one: the grant
        // shows none.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test
    fun drawerItemsStartTheirIntentsDialogAndPaywall() {
        val menu = activity.findViewById<NavigationView>(R.id.navigationView).menu
        // Each call pops the next started intent, so every tap must be matched by exactly one
        // call.
        val started = { shadowOf(activity).nextStartedActivity }
        val tap = { id: Int -> menu.performIdentifierAction(id, 0) }

        // These four items each open a view intent on the link held in their string resource.
        mapOf(
            R.id.twitter to R.string.app_tw_link, R.id.facebook to R.string.app_fb_link,
            R.id.tutorial to R.string.app_tutorial_link, R.id.faq to R.string.app_faq_link
        ).forEach { (item, link) ->
            tap(item)
            started().let {
                assertEquals(Intent.ACTION_VIEW, it.action)
                assertEquals(activity.getString(link), it.dataString)
            }
        }

        tap(R.id.share)
        // Share and contact are wrapped in a chooser; the intent that is actually sent sits in its
        // EXTRA_INTENT.
        started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals("text/plain", it.type)
            assertEquals(
                activity.getString(R.string.ShareAppText, "com.synetra.audiofix"),
                it.getCharSequenceExtra(Intent.EXTRA_TEXT).toString()
            )
        }

        tap(R.id.contact)
        started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.let {
            assertEquals("message/rfc822", it.type)
            assertArrayEquals(arrayOf(activity.getString(R.string.app_contact_mail)), it.getStringArrayExtra(Intent.EXTRA_EMAIL))
            // The mail body must contain the same UUID that getUUID returns for this activity.
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.contains("UUID: " + getUUID(activity)))
        }

        tap(R.id.review)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Whatever the positive button posts to the main looper runs here, before the store link
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("https://play.google.com/store/apps/details?id=com.synetra.audiofix", started().dataString)

        // Without premium the upgrade item is shown and the subscription item hidden; PaymentsTest
        // checks the swap after a purchase.
        assertTrue(menu.findItem(R.id.upgrade).isVisible)
        assertFalse(menu.findItem(R.id.subscription).isVisible)
        tap(R.id.upgrade)
        // The paywall is started for a result, so it appears in the for-result queue together with
        // its request code.
        shadowOf(activity).nextStartedActivityForResult.let {
            assertEquals(PaywallActivity::class.java.name, it.intent.component?.className)
            assertEquals(1400, it.requestCode)
        }
    }
}
