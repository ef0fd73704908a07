package com.synetra.audiofix.presentation.onboarding

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

/**
 * Supplies six onboarding pages: a start page, four step pages and an end page. Each step page
 * gets its own position as an argument.
 */
class OnboardingPagerAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity) {

    override fun getItemCount(): Int = 6

    override fun createFragment(position: Int): Fragment {
        return when (position) {
            0 -> OnboardingStartFragment()
            // This branch is checked after 0, so with 6 items, position 5 is the end page.
            // Positions 1 to 4 fall to else and carry their position.
            itemCount - 1 -> OnboardingEndFragment()
            else -> OnboardingStepFragment().apply {
                arguments = bundleOf("position" to position)
            }
        }
    }


}
