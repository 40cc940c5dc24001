/*
 * Keeps the running Application in a static field so that code without a Context can reach it.
 */
package com.jalnoren.app

import android.app.Application

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        private lateinit var instance: App

        fun get() = instance
    }
}
