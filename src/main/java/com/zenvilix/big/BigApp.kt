package com.zenvilix.big

import android.app.Application

/** Process start: crash capture, the API's context and gate, the blocker app's token, and any crash report left over. */
class BigApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        BigApi.appContext = this
        BigConfig.load(this)
        TokenSync.trySync(this)
        if (CrashReporter.hasPending(this)) CrashReporter.uploadPending(this)
    }
}
