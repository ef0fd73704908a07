/*
 * Inflates one of four onboarding step layouts, chosen by the "position" argument that
 * OnboardingPagerAdapter sets.
 */
package com.synetra.audiofix.presentation.onboarding

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.synetra.audiofix.R

class OnboardingStepFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // requireArguments throws if no arguments were set, and a missing key reads as 0.
        val position = requireArguments().getInt("position")
        // For example, position 3 picks fragment_onboarding_step_3. The adapter only passes
        // positions 1 to 4 here.
        val resId = when (position) {
            1 -> R.layout.fragment_onboarding_step_1
            2 -> R.layout.fragment_onboarding_step_2
            3 -> R.layout.fragment_onboarding_step_3
            4 -> R.layout.fragment_onboarding_step_4
            else -> 0
        }

        return inflater.inflate(resId, container, false)
    }
}
