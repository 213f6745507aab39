/*
 * Holds the screen state and runs database and bot work in viewModelScope, so that work ends when
 * the view model is cleared. A question sets loading, asks the bot on the IO dispatcher, then
 * stores the answer or records the error.
 */
package com.zalretia.jichat.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalretia.jichat.data.BotService
import com.zalretia.jichat.data.ChatDao
import com.zalretia.jichat.model.Chat
import com.zalretia.jichat.model.SenderType
import com.zalretia.jichat.ui.ChatState
import com.zalretia.jichat.ui.MainActivity
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@HiltViewModel
class ChatViewModel @Inject constructor(
    private val chatDao: ChatDao,
    private val botService: BotService
) : ViewModel() {
    /**
     * getChats() is called once, and every later copy of the state carries this same Flow.
     */
    private val _uiState = MutableStateFlow(ChatState(chats = chatDao.getChats()))
    val uiState: StateFlow<ChatState> = _uiState.asStateFlow()

    fun saveChat(chat: Chat) {
        viewModelScope.launch { chatDao.insert(chat) }
    }

    fun deleteChats() {
        viewModelScope.launch { chatDao.deleteAll() }
    }

    fun getBotResponse(question: String) {
        // The state is updated before launching, so loading shows and any old error clears at
        // once.
        _uiState.update { it.copy(loading = true, error = "") }
        viewModelScope.launch {
            try {
                val answer = withContext(Dispatchers.IO) { botService.ask(question) }
                // Only a successful answer is stored, stamped with the time it arrives.
                chatDao.insert(Chat(sender = SenderType.BOT, message = answer, time = MainActivity.time))
                _uiState.update { it.copy(loading = false) }
            } catch (e: Exception) {
                // A null message falls back to toString(); a refused connection shows its own
                // message, such as Connection refused.
                _uiState.update { it.copy(loading = false, error = e.message ?: e.toString()) }
            }
        }
    }
}
