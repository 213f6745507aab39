/*
 * Runs the real activity under Robolectric against a local HttpServer that listens on the
 * configured bot URL's port, so the app's own BotService is exercised end to end. Tests type
 * through the text field, press send, wait up to five seconds for text to appear, and check both
 * the screen and the rows stored in the Room file. Received requests are recorded so the sent JSON
 * can be checked. The server is stopped after each test.
 */
package com.zalretia.jichat.ui

import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.AnnotatedString
import androidx.room.Room
import com.sun.net.httpserver.HttpServer
import com.zalretia.jichat.R
import com.zalretia.jichat.data.ChatDatabase
import com.zalretia.jichat.data.DatabaseModule
import com.zalretia.jichat.model.SenderType
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * Filled on the server's thread with one parsed body per question, in arrival order.
     */
    private val requests = mutableListOf<JSONObject>()
    /**
     * Null until serve() runs; a test that never serves leaves nothing listening on the port.
     */
    private var server: HttpServer? = null

    /** Serves the bot server's setting: [answer] gives the status and body for each question. */
    private fun serve(answer: (String) -> Pair<Int, String>) {
        // Only the port of the configured URL is reused; the server binds on localhost and answers
        // every path.
        val port = URL(composeRule.activity.getString(R.string.bot_server_url)).port
        server = HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
            createContext("/") { exchange ->
                val request = JSONObject(exchange.requestBody.bufferedReader().readText())
                requests += request
                // The answer function sees only the content of the first message.
                val (status, body) = answer(request.getJSONArray("messages").getJSONObject(0).getString("content"))
                // The declared length is the byte count, so non-ASCII text still matches the
                // header.
                exchange.sendResponseHeaders(status, body.toByteArray().size.toLong())
                exchange.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
    }

    /**
     * Builds a 200 reply in the shape BotService reads; the content is inserted unescaped, so it
     * must hold no quotes or backslashes.
     */
    private fun completion(content: String) =
        200 to """{"choices":[{"message":{"role":"assistant","content":"$content"}}]}"""

    @After
    fun stopServer() {
        server?.stop(0)
    }

    private val input get() = composeRule.onNode(hasSetTextAction())
    /**
     * The clickable node nested under the text field node, which the tests treat as the send
     * button; they expect it to be absent for empty or blank input.
     */
    private val sendButton get() = composeRule.onNode(hasClickAction() and hasAnyAncestor(hasSetTextAction()))

    private fun ask(question: String) {
        input.performTextInput(question)
        sendButton.performClick()
    }

    /**
     * Polls the semantics tree until some node shows exactly this text, and fails after 5000 ms.
     */
    private fun waitForText(text: String) = composeRule.waitUntil(5_000) {
        composeRule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
    }

    /** The conversation as a new database instance on the app's file reads it, as after a restart. */
    private fun storedChats(): List<Pair<SenderType, String>> {
        // Opens the app's file by name, as a restart would, and closes it after reading the first
        // emitted list.
        val database = Room.databaseBuilder(composeRule.activity, ChatDatabase::class.java, DatabaseModule.NAME).build()
        return runBlocking { database.chatDao().getChats().first() }.map { it.sender to it.message }
            .also { database.close() }
    }

    @Test
    fun opensTheChatScreen() {
        composeRule.onNodeWithText("JiChat").assertExists()
        composeRule.onNodeWithContentDescription("delete icon").assertExists()
        composeRule.onNodeWithText("Type your question here").assertExists()
        // Expects the light scheme's surfaceVariant, which the screen's SideEffect copies onto the
        // status bar.
        assertEquals(lightColorScheme().surfaceVariant.toArgb(), composeRule.activity.window.statusBarColor)
    }

    @Test
    fun askingShowsAndSavesTheQuestionThenTheAnswerInOrder() {
        // Holds back the server's reply so the typing indicator can be seen while the request is
        // pending.
        val answerReleased = CountDownLatch(1)
        serve { question -> answerReleased.await(); completion("Echo: $question") }
        ask("Hello bot")
        // The question and its You label must appear before the answer is released.
        composeRule.onNodeWithText("You").assertExists()
        composeRule.onNodeWithText("Hello bot").assertExists()
        waitForText("Typing...")
        answerReleased.countDown()
        waitForText("Echo: Hello bot")
        composeRule.onNodeWithText("Bot").assertExists()
        composeRule.onNodeWithText("Typing...").assertDoesNotExist()
        // The first request must name the configured model and send the question with the role
        // user.
        assertEquals(composeRule.activity.getString(R.string.bot_model), requests[0].getString("model"))
        assertEquals("user", requests[0].getJSONArray("messages").getJSONObject(0).getString("role"))

        // A second round checks storage order, with questions and answers alternating by id.
        ask("Second")
        waitForText("Echo: Second")
        assertEquals(
            listOf(
                SenderType.HUMAN to "Hello bot", SenderType.BOT to "Echo: Hello bot",
                SenderType.HUMAN to "Second", SenderType.BOT to "Echo: Second"
            ),
            storedChats()
        )
    }

    @Test
    fun botFailuresShowTheErrorAndKeepTheQuestion() {
        // No server runs yet, so the connection is refused and the banner shows that exception's
        // message.
        ask("Nobody there")
        waitForText("Connection refused")
        composeRule.onNodeWithText("Typing...").assertDoesNotExist()

        // A 500 with an error object must show only its message text.
        serve { 500 to """{"error":{"message":"The model is overloaded"}}""" }
        ask("Anyone now")
        waitForText("The model is overloaded")
        composeRule.onNodeWithText("Typing...").assertDoesNotExist()
        // Failed rounds store both questions but no bot rows.
        assertEquals(listOf(SenderType.HUMAN to "Nobody there", SenderType.HUMAN to "Anyone now"), storedChats())
    }

    @Test
    fun deleteClearsTheConversation() {
        serve { completion("Echo: $it") }
        ask("Hello")
        waitForText("Echo: Hello")
        composeRule.onNodeWithContentDescription("delete icon").performClick()
        // Waits until no node shows exactly the question text any longer.
        composeRule.waitUntil(5_000) { composeRule.onAllNodes(hasText("Hello")).fetchSemanticsNodes().isEmpty() }
        assertEquals(emptyList<Any>(), storedChats())
    }

    @Test
    fun inputRulesHold() {
        // With an empty field the send button is absent, and spaces alone do not make it appear.
        sendButton.assertDoesNotExist()
        input.performTextInput("   ")
        sendButton.assertDoesNotExist()
        // Three spaces plus 125 letters make 128 characters; the extra b must be refused, leaving
        // the text unchanged.
        input.performTextInput("a".repeat(125))
        input.performTextInput("b")
        input.assert(SemanticsMatcher.expectValue(SemanticsProperties.EditableText, AnnotatedString("   " + "a".repeat(125))))
        // The IME action must not send this text, and afterwards the send button is still present.
        input.performImeAction()
        composeRule.onNodeWithText("You").assertDoesNotExist()
        sendButton.assertExists()
    }
}
