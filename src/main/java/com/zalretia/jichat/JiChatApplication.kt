/*
 * Enables Hilt injection for the app's activity, view model and services.
 */
package com.zalretia.jichat

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

@HiltAndroidApp(Application::class)
class JiChatApplication : Hilt_JiChatApplication()
