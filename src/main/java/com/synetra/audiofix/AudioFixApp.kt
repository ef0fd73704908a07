/*
 * Sets up the application process once at startup: stores the instance statically, tags crash
 * reports with a per-install identifier, installs a logging tree and starts dependency injection
 * with the view model, repository and use case modules.
 */
package com.synetra.audiofix

import android.app.Application
import com.synetra.audiofix.di.modules.repositoryModule
import com.synetra.audiofix.di.modules.useCaseModule
import com.synetra.audiofix.di.modules.viewModelModule
import com.synetra.audiofix.utils.ReleaseTree
import com.synetra.audiofix.utils.getUUID
import com.google.firebase.crashlytics.FirebaseCrashlytics
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin
import org.koin.core.logger.Level
import timber.log.Timber

open class AudioFixApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Assigned first so code reading INSTANCE during the rest of startup finds it; reading it
        // before onCreate runs throws, since the property is lateinit.
        INSTANCE = this

        FirebaseCrashlytics.getInstance().setUserId(getUUID(this))

        Timber.plant(ReleaseTree())

        startKoin {
            androidLogger(Level.ERROR)
            androidContext(this@AudioFixApp)
            modules(
                listOf(
                    viewModelModule,
                    repositoryModule,
                    useCaseModule
                )
            )
        }
    }

    companion object {
        lateinit var INSTANCE: AudioFixApp
    }

}
