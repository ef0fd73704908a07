/*
 * Declares the three screen ViewModels for Koin. Each is scoped to its ViewModel owner instead of
 * being held as a singleton.
 */
package com.synetra.audiofix.di.modules

import com.synetra.audiofix.presentation.player.PlayerViewModel
import com.synetra.audiofix.presentation.result.ResultViewModel
import com.synetra.audiofix.presentation.videolist.VideoListViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val viewModelModule = module {
    viewModel { VideoListViewModel(get()) }
    viewModel { PlayerViewModel() }
    viewModel { ResultViewModel() }
}
