/*
 * Provides one shared GetVideoList; get() resolves its dependency from other loaded modules.
 */
package com.synetra.audiofix.di.modules

import com.synetra.audiofix.domain.usecase.GetVideoList
import org.koin.dsl.module

val useCaseModule = module {
    single { GetVideoList(get()) }
}
