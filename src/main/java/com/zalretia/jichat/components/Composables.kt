/*
 * Renders the chat screen's message input field and the individual chat bubbles. ChatInputLayout
 * keeps the draft text in local state, and it passes that text to onSendClick when the send icon
 * is tapped. ChatItem turns one Chat into a sender label, a coloured card and a timestamp. Both
 * composables call checkLineCount to measure their text off-screen. They use the line count to
 * choose between a fully rounded shape and a slightly rounded one.
 */
package com.zalretia.jichat.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.Paragraph
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import com.zalretia.jichat.R
import com.zalretia.jichat.model.Chat
import com.zalretia.jichat.model.SenderType

@Composable
fun ChatInputLayout(
    onSendClick: (String) -> Unit
) {
    // The draft is held with remember, so it survives recomposition but is not saved across
    // configuration changes.
    var message by remember { mutableStateOf("") }
    // The Done key action uses this only to clear focus, which closes the keyboard; Done never
    // sends the message.
    val focusManager = LocalFocusManager.current
    TextField(
        value = message,
        onValueChange = {
            // Messages are capped at 128 characters
            if (it.length <= 128) {
                message = it
            }
        },
        modifier = Modifier
            .padding(8.dp)
            .fillMaxWidth(),
        placeholder = {
            Text(text = "Type your question here")
        },
        trailingIcon = {
            AnimatedVisibility(visible = message.trim().isNotEmpty()) {
                // The button shows only when the trimmed text is non-empty, so a whitespace-only
                // draft cannot be sent. The callback still receives the untrimmed text, and the
                // field is cleared after the callback returns.
                IconButton(
                    onClick = {
                        onSendClick(message)
                        message = ""
                    }
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.baseline_send_24),
                        contentDescription = null
                    )
                }
            }
        },
        keyboardOptions = KeyboardOptions.Default.copy(
            keyboardType = KeyboardType.Text,
            imeAction = ImeAction.Done
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                focusManager.clearFocus()
            }
        ),
        maxLines = 8,
        shape = if (checkLineCount(message, 400) < 3) {
            // The draft is measured at 400 px with bodySmall, whatever the field's own text style
            // is. If it wraps to one or two lines, 100 percent corners give a pill shape; at three
            // lines or more, the corners drop to 8 percent.
            RoundedCornerShape(100)
        } else {
            RoundedCornerShape(8)
        },
        colors = TextFieldDefaults.textFieldColors(
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )
    )
}

@Composable
fun ChatItem(chat: Chat) {
    Column(
        modifier = Modifier
            .padding(4.dp)
            .fillMaxWidth()
            .wrapContentHeight(align = Alignment.CenterVertically),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (chat.sender == SenderType.BOT) Alignment.Start else Alignment.End
    ) {
        Text(
            text = if (chat.sender == SenderType.BOT) "Bot" else "You",
            modifier = Modifier.padding(start = 8.dp, end = 8.dp, bottom = 4.dp),
            style = MaterialTheme.typography.labelSmall
        )
        // Here the measuring width is 300 px. Text that fits on one line gets 80 percent rounding,
        // and anything that wraps gets 8 percent corners.
        val shape = if (checkLineCount(chat.message, 300) < 2) {
            RoundedCornerShape(80)
        } else {
            RoundedCornerShape(8)
        }
        // Any sender other than HUMAN gets the tertiary colour. The alignment and label above
        // check for BOT instead.
        val cardColor = if (chat.sender == SenderType.HUMAN) {
            CardDefaults.cardColors(MaterialTheme.colorScheme.secondaryContainer)
        } else {
            CardDefaults.cardColors(MaterialTheme.colorScheme.tertiaryContainer)
        }
        // The bubble width is capped at 240 dp, so long messages wrap inside the card.
        Card(
            modifier = Modifier
                .padding(horizontal = 8.dp)
                .widthIn(max = 240.dp),
            shape = shape,
            colors = cardColor
        ) {
            Text(
                text = chat.message,
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                style = MaterialTheme.typography.bodyLarge
            )
        }
        Text(
            text = chat.time,
            modifier = Modifier.padding(start = 8.dp, end = 8.dp, top = 6.dp),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

// Lays the text out in a paragraph of the given max width and returns its line count
@Composable
private fun checkLineCount(text: String, width: Int): Int {
    // A new Paragraph is laid out on every call during composition. The maxWidth constraint is in
    // pixels, not dp, so the same text can report a different line count on screens with different
    // densities.
    return Paragraph(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        constraints = Constraints(
            maxWidth = width
        ),
        density = LocalDensity.current,
        fontFamilyResolver = LocalFontFamilyResolver.current
    ).lineCount
}
