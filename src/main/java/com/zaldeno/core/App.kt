package com.zaldeno.core

import android.app.Application
import unnamed.Prefs

/** The process start: the store is ready before any activity or worker reads it. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }
}
