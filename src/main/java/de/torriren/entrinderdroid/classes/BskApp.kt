/*
 * Keeps a static handle to the application context: instance is set when the Application object is
 * constructed, and appContext is set in onCreate, so reading appContext earlier throws
 * UninitializedPropertyAccessException.
 */
package de.torriren.entrinderdroid.classes

import android.app.Application
import android.content.Context

class BskApp : Application(){

   //AppContext für Resources und Preferences
    companion object {
        lateinit var appContext: Context
        private var instance: BskApp? = null
        fun applicationContext(): Context {
            return instance!!.applicationContext
        }
    }

    init {
        instance = this
    }

    override fun onCreate() {
        super.onCreate()
        appContext= applicationContext
    }

}
