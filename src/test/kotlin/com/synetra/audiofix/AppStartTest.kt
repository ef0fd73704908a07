/*
 * Runs the real app start under Robolectric and checks the first-run path: the launcher activity
 * hands off to onboarding once, clears the first-run flag, and opens the main screen on the next
 * launch. A second test walks the onboarding pager tab by tab and checks that its end page
 * relaunches the main activity as a fresh task. Each test gets a new application, so Koin is
 * stopped after each one.
 */
package com.synetra.audiofix

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.synetra.audiofix.domain.extensions.getSharedPreferenceValue
import com.synetra.audiofix.domain.utils.PREF_PLAYER_FIRST_RUN
import com.synetra.audiofix.presentation.VideoFixActivity
import com.synetra.audiofix.presentation.onboarding.*
import com.synetra.audiofix.utils.ReleaseTree
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import timber.log.Timber
import java.time.Duration

/** App start and first-run flag, onboarding. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /**
     * The application's start registers Koin globally, as the first test checks; stopping it lets
     * the next test's application start it again.
     */
    @After
    fun stopApp() = stopKoin()

    @Test
    fun firstLaunchOpensOnboardingAndClearsTheFlagThenTheMainScreenOpens() {
        // The app's start has already run by now, planting its logging tree and starting Koin.
        assertTrue(Timber.forest().any { it is ReleaseTree })
        assertNotNull(GlobalContext.getOrNull())

        // The flag is unset on a first run, so the activity starts onboarding and finishes itself;
        // afterwards the stored flag reads false.
        val first = Robolectric.buildActivity(VideoFixActivity::class.java).setup().get()
        assertEquals(OnboardingActivity::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertTrue(first.isFinishing)
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferenceValue(PREF_PLAYER_FIRST_RUN))

        val second = Robolectric.buildActivity(VideoFixActivity::class.java).setup().get()
        assertFalse(second.isFinishing)
        assertNotNull(second.findViewById<View>(R.id.navigationView))
    }

    @Test
    fun onboardingPagesWithTabsAndItsEndPageRestartsTheLauncher() {
        val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager2>(R.id.pager)
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        // Six pages in order: start, four steps, end; the tab count must match.
        val pages = listOf(OnboardingStartFragment::class.java) +
                List(4) { OnboardingStepFragment::class.java } + OnboardingEndFragment::class.java
        assertEquals(pages.size, tabs.tabCount)
        pages.forEachIndexed { i, page ->
            tabs.getTabAt(i)!!.select()
            // Idling for a second lets the pager's scroll settle before its current item is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertEquals(i, pager.currentItem)
            // FragmentStateAdapter tags each page fragment "f" plus its item id, which here equals
            // the position.
            assertTrue(page.isInstance(activity.supportFragmentManager.findFragmentByTag("f$i")))
        }

        activity.findViewById<View>(R.id.button_onboarding_done).performClick()
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(VideoFixActivity::class.java.name, restart.component?.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
        assertTrue(activity.isFinishing)
    }
}
