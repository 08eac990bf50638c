/*
 * Sends a POST to the server's notificar endpoint asking it to notify user to with a notification
 * of the given kind, authenticated with the current user's ID token.
 */
package pt.veltetra.app.data

import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

// pede ao servidor uma notificação do tipo `kind` para o utilizador `to`
suspend fun pushPing(kind: String, to: String) {
    try {
        // If no user is signed in, no request is made.
        val tk = Repository.auth.currentUser?.getIdToken(false)?.await()?.token ?: return
        val c = (URL("${Repository.api}/notificar").openConnection() as HttpURLConnection)
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer $tk")
        c.setRequestProperty("Content-Type", "application/json")
        try {
            c.outputStream.use {
                it.write(JSONObject().put("kind", kind).put("to", to)
                    .toString().toByteArray())
            }
            // Reading responseCode sends the body and blocks until the server answers; the code
            // itself is ignored.
            c.responseCode
        } finally {
            // Runs even if the write fails, and any exception is then swallowed by the outer
            // catch.
            c.disconnect()
        }
    } catch (e: Exception) { }
}
