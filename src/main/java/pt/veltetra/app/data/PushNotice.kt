/*
 * Sends an authenticated POST with a JSON title and body to the server's push endpoint, and
 * ignores every outcome.
 */
package pt.veltetra.app.data

import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// pede ao servidor uma notificação com título e corpo
suspend fun pushNotice(title: String, body: String) {
    try {
        // Returns without sending if no user is signed in; passing false lets Firebase reuse a
        // cached ID token instead of forcing a refresh.
        val tk = Repository.auth.currentUser?.getIdToken(false)?.await()?.token ?: return
        val c = (URL("${Repository.api}/push").openConnection() as HttpURLConnection)
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $tk")
        c.setRequestProperty("Content-Type", "application/json")
        val json = JSONObject().put("title", title).put("body", body).toString()
        try {
            c.outputStream.use { it.write(json.toByteArray()) }
            // Reading the response code makes the request actually go out and waits for the reply;
            // its value is unused.
            c.responseCode
        } finally {
            c.disconnect()
        }
    } catch (e: Exception) { }
}
