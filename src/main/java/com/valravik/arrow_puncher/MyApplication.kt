/*
 * Stores the application context in Config when the application is created, before any activity
 * reads settings.
 */
package com.valravik.arrow_puncher

import android.app.Application
import com.valravik.arrow_puncher.settings.Config

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // initialize
        Config.context = applicationContext
    }
}
