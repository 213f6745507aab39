/*
 * Hosts the chat screen, whose composable holds all the UI and wiring; time supplies the message
 * timestamps.
 */
package com.zalretia.jichat.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import dagger.hilt.android.AndroidEntryPoint
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@AndroidEntryPoint(ComponentActivity::class)
class MainActivity : Hilt_MainActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = MainActivityComposables.chatScreen)
    }

    /**
     * Formatted as HH:mm in the default locale on every read, so a message sent at 2:05 pm shows
     * 14:05.
     */
    companion object {
        /** The current time as text, stamped on each new message. */
        val time: String
            get() = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
    }
}
