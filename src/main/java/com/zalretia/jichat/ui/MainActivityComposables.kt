/*
 * Builds the whole chat screen: it gets the Hilt view model, collects its state and then the
 * message Flow inside that state, and lays out a top bar with a delete action, a message list and
 * an input bar. Sending a message saves a human row and starts a bot request. The view model's
 * loading and error fields then drive the typing indicator and the error banner. These two always
 * fill the two items after the messages. The status bar colour follows the current theme on every
 * composition.
 */
package com.zalretia.jichat.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallTopAppBar
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import com.zalretia.jichat.components.ChatInputLayout
import com.zalretia.jichat.components.ChatItem
import com.zalretia.jichat.model.Chat
import com.zalretia.jichat.model.SenderType
import com.zalretia.jichat.ui.theme.JiChatTheme
import com.zalretia.jichat.viewmodel.ChatViewModel
import com.google.accompanist.systemuicontroller.rememberSystemUiController

/**
 * Lambdas that capture nothing are kept here as single shared instances, so every composition
 * reuses the same object.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal object MainActivityComposables {

    /**
     * The tests find the screen by this title text.
     */
    internal val topBarTitle: @Composable () -> Unit = {
        Text(
            "JiChat",
            style = MaterialTheme.typography.titleLarge
        )
    }

    /**
     * The tests find the delete button by this description, and it also serves as its
     * accessibility label.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            Icons.Rounded.Delete,
            contentDescription = "delete icon"
        )
    }

    /**
     * Declared on AnimatedVisibilityScope so it can be passed straight as AnimatedVisibility
     * content.
     */
    internal val typingIndicator: @Composable AnimatedVisibilityScope.() -> Unit = {
        Box(
            Modifier.padding(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(
                    MaterialTheme.colorScheme.primary
                )
        ) {
            // onPrimary on the primary background keeps the text readable in both themes.
            Text(
                text = "Typing...",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onPrimary
            )
        }
    }

    /**
     * Whole chat screen. The scroll effect and the list rely on the list holding every message
     * followed by two trailing items.
     */
    internal val chatScreen: @Composable () -> Unit = {
        val systemUiController = rememberSystemUiController()
        val chatsViewModel: ChatViewModel = hiltViewModel()
        val chatState by chatsViewModel.uiState.collectAsState(initial = ChatState())
        val chats by chatState.chats.collectAsState(initial = emptyList())
        val lazyListState = rememberLazyListState()
        // Scroll to the end of the list whenever the number of messages changes
        LaunchedEffect(chats.size) {
            // The effect is keyed on size, so a new, removed or cleared message restarts it and
            // cancels any scroll still running; after a delete, size 0 scrolls back to the first
            // item. The chats collection survives loading and error updates because copy() carries
            // the same Flow object.
            lazyListState.animateScrollToItem(chats.size)
        }
        JiChatTheme {
            // MaterialTheme and isSystemInDarkTheme are composable, so they are read here; the
            // SideEffect block below cannot call them.
            val statusBarColor = MaterialTheme.colorScheme.surfaceVariant
            val isDarkTheme = isSystemInDarkTheme()
            // Runs after every successful composition, keeping the status bar in step with the
            // current theme. Dark icons are used only in light mode so they stay readable.
            SideEffect {
                systemUiController.setStatusBarColor(
                    color = statusBarColor,
                    darkIcons = !isDarkTheme
                )
            }
            // Fills the window with the theme's surface colour behind the scaffold.
            Surface(modifier = Modifier.fillMaxSize()) {
                // The padding handed to the content keeps the list clear of the top and bottom
                // bars. Delete clears only the stored messages; a shown error banner or typing
                // indicator stays until the view model changes it.
                Scaffold(
                    modifier = Modifier.fillMaxSize(),
                    topBar = {
                        SmallTopAppBar(title = topBarTitle,
                            actions = {
                                IconButton(
                                    onClick = { chatsViewModel.deleteChats() },
                                    modifier = Modifier.padding(horizontal = 12.dp),
                                    content = deleteIcon
                                )
                            },
                            colors = TopAppBarDefaults.smallTopAppBarColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant
                            )
                        )
                    },
                    bottomBar = {
                        ChatInputLayout { message ->
                            val humanChat =
                                Chat(sender = SenderType.HUMAN, message = message, time = MainActivity.time)
                            // The human message is saved before the bot request is made.
                            chatsViewModel.saveChat(humanChat)
                            // Only this text goes to the bot, not the conversation. Loading turns
                            // on synchronously inside this call, so the indicator appears before
                            // the request leaves.
                            chatsViewModel.getBotResponse(message)
                        }
                    }
                ) { values ->
                    LazyColumn(modifier = Modifier.padding(values), state = lazyListState) {
                        // Messages take indices 0 until chats.size. The typing item sits at index
                        // chats.size, which is the scroll target above; with 3 messages, index 3
                        // is the typing item.
                        items(chats) { chat ->
                            ChatItem(chat = chat)
                        }
                        // This item is always present, even when hidden, so the indices of the
                        // messages and the banner stay fixed.
                        item {
                            // Animates in while a request runs, and out when the request succeeds
                            // or fails.
                            AnimatedVisibility(visible = chatState.loading,
                                content = typingIndicator)
                        }
                        // This is the last item, at index chats.size + 1; with 3 messages it is
                        // index 4, one past the scroll target.
                        item {
                            // The text stays until the next question clears it, even through a
                            // delete.
                            val error = chatState.error
                            // An empty error string hides the banner; any other text shows it.
                            AnimatedVisibility(visible = error.isNotEmpty()) {
                                // The banner spans the list width inside 12dp margins, and its
                                // text has 4dp padding.
                                Box(
                                    modifier = Modifier
                                        .padding(12.dp)
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(MaterialTheme.colorScheme.error)
                                        .fillMaxWidth()
                                ) {
                                    // The error text is shown as given, in the theme's onError
                                    // colour.
                                    Text(
                                        text = error,
                                        modifier = Modifier.padding(4.dp),
                                        color = MaterialTheme.colorScheme.onError
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
