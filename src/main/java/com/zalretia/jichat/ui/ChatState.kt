/*
 * Screen state: the message flow, whether a bot reply is pending, and the error text, where empty
 * means no error.
 */
package com.zalretia.jichat.ui

import com.zalretia.jichat.model.Chat
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

data class ChatState(
    val chats: Flow<List<Chat>> = emptyFlow(),
    val loading: Boolean = false,
    val error: String = ""
)
