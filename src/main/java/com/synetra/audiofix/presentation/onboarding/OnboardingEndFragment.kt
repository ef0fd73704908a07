package com.synetra.audiofix.presentation.onboarding

import android.os.Bundle
import android.view.View
import com.synetra.audiofix.R
import com.synetra.audiofix.utils.click
import androidx.fragment.app.Fragment

/**
 * Last onboarding page: its button leaves the onboarding for the app, the same way back does.
 */
class OnboardingEndFragment : Fragment(R.layout.fragment_onboarding_end) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<View>(R.id.button_onboarding_done).click {
            // Goes through the activity's back handling, so the done button leaves onboarding
            // exactly as back does.
            requireActivity().onBackPressed()
        }
    }
}
