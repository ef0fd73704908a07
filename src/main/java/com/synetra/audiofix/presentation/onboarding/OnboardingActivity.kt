package com.synetra.audiofix.presentation.onboarding

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.synetra.audiofix.R
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

/**
 * Hosts the onboarding pages in a ViewPager2 linked to a TabLayout. The back button restarts the
 * app's launch activity instead of moving back a page.
 */
class OnboardingActivity : AppCompatActivity(R.layout.activity_onboarding) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val viewPager = findViewById<ViewPager2>(R.id.pager)

        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)

        viewPager.adapter = OnboardingPagerAdapter(this)

        // The mediator creates one tab per adapter page and keeps the selected tab and the pager
        // position in step. The lambda sets nothing on each tab.
        TabLayoutMediator(tabLayout, viewPager) { _, position ->


        }.attach()

    }

    override fun onBackPressed() {
        // Opens the launch activity in a fresh task that clears the existing stack, then finishes
        // this activity.
        val intent = packageManager.getLaunchIntentForPackage( packageName)!!
        startActivity(Intent.makeRestartActivityTask(intent.component))
        finish()
    }
}
