/*
 * Sends one question to a chat completions server and returns the first reply's text, blocking the
 * caller until it arrives. The URL and model come from resources; each call uses its own
 * connection, which is closed on every path.
 */
package com.zalretia.jichat.data

import android.content.Context
import com.zalretia.jichat.R
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.inject.Inject
import org.json.JSONArray
import org.json.JSONObject

/** Asks the LLM chat server (an OpenAI-style chat completions endpoint) set in strings.xml. */
class BotService @Inject constructor(@ApplicationContext context: Context) {
    private val url = context.getString(R.string.bot_server_url)
    private val model = context.getString(R.string.bot_model)

    /** Blocks until the server answers; throws with a readable message when it can't. */
    fun ask(question: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val message = JSONObject().put("role", "user").put("content", question)
            // The body holds only this question, as
            // {"model":m,"messages":[{"role":"user","content":"Hi"}]}, so the server sees no
            // earlier turns.
            val request = JSONObject().put("model", model).put("messages", JSONArray().put(message))
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            // Any status other than 200 counts as a failure, including other 2xx codes.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                val body = connection.errorStream?.bufferedReader()?.readText().orEmpty()
                // A 500 with {"error":{"message":"Overloaded"}} throws Overloaded; a body that is
                // not JSON, or has no error message, becomes "Server error 500: <body>".
                val error = runCatching { JSONObject(body).getJSONObject("error").getString("message") }
                throw IOException(error.getOrDefault("Server error ${connection.responseCode}: $body"))
            }
            val answer = JSONObject(connection.inputStream.bufferedReader().readText())
            // Only the first choice is used; a missing field raises a JSONException to the caller.
            return answer.getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content")
        } finally {
            connection.disconnect()
        }
    }
}
