package com.synetra.audiofix.presentation.onboarding

import androidx.fragment.app.Fragment
import com.synetra.audiofix.R

/**
 * First onboarding page: the welcome.
 */
class OnboardingStartFragment : Fragment(R.layout.fragment_onboarding_start)
