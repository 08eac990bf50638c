package pt.veltetra.app.data

import com.google.firebase.firestore.FieldValue
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.tasks.await
import kotlinx.coroutines.withContext
import org.json.JSONObject

object Repository {

    /**
     * Every failure is swallowed, so callers get no signal.
     */
    suspend fun addComment(postId: String, me: Me, text: String, post: Post) {
        try {
            val ref = db.collection("posts").document(postId)
            ref.collection("comments").add(
                mapOf("uid" to me.uid, "author" to me.name, "text" to text.take(500),
                    "ts" to FieldValue.serverTimestamp())
            ).await()
            // Runs only after the comment write succeeded; increment is applied server-side, so
            // concurrent comments are all counted.
            ref.update("cc", FieldValue.increment(1)).await()
            // Commenting on your own post sends no notification.
            if (post.uid != me.uid) {
                db.collection("notifs").add(
                    mapOf("to" to post.uid, "from" to me.uid,
                        "text" to "${me.name} comentou no teu post “${post.title}”",
                        "ts" to FieldValue.serverTimestamp(), "read" to false)
                ).await()
            }
        } catch (e: Exception) { }
    }

    fun comments(postId: String): Flow<List<Comment>> = callbackFlow {
        val reg = db.collection("posts").document(postId).collection("comments")
            .orderBy("ts")
            .addSnapshotListener { snap, _ ->
                if (snap != null) trySend(snap.documents.map {
                    // Missing fields become empty strings.
                    Comment(it.id, it.getString("uid") ?: "", it.getString("author") ?: "",
                        it.getString("text") ?: "")
                })
            }
        // Removes the listener when the collector cancels.
        awaitClose { reg.remove() }
    }

    suspend fun deleteComment(postId: String, id: String) {
        try {
            val ref = db.collection("posts").document(postId)
            ref.collection("comments").document(id).delete().await()
            // Decrements only after the delete succeeded.
            ref.update("cc", FieldValue.increment(-1)).await()
        } catch (e: Exception) { }
    }

    suspend fun announce(title: String, date: String, place: String) {
        try {
            db.collection("events").add(mapOf("title" to title, "date" to date, "place" to place,
                "ts" to FieldValue.serverTimestamp())).await()
            // Push goes out only after the event is stored.
            push("Novo evento: $title", "$date · $place")
        } catch (e: Exception) { }
    }

    /** apaga a CONTA no servidor (o site). devolve null se correu bem,
     *  senão a mensagem de erro. */
    suspend fun deleteAuthAccount(uid: String): String? = withContext(Dispatchers.IO) {
        try {
            val user = auth.currentUser ?: return@withContext "Sem sessão iniciada"
            // Passing false reuses the cached ID token unless it has expired.
            val token = user.getIdToken(false)?.await()?.token
                ?: return@withContext "Sem sessão iniciada"
            val c = URL("https://app.example/api/apagar-conta")
                .openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Authorization", "Bearer $token")
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use {
                it.write(JSONObject().put("uid", uid).toString()
                    .toByteArray(Charsets.UTF_8))
            }
            val code = c.responseCode
            val stream = if (code in 200..299) c.inputStream else c.errorStream
            // errorStream can be null, so the body is read as an empty string.
            val txt = stream?.bufferedReader()?.use { it.readText() } ?: ""
            c.disconnect()
            if (code !in 200..299)
                // The error body may not be JSON or may lack "erro"; then the message falls back
                // to the status, e.g. "erro 403".
                runCatching { JSONObject(txt).optString("erro") }
                    .getOrNull()?.takeIf { it.isNotBlank() } ?: "erro $code"
            else null
        } catch (e: Exception) { "sem ligação ao servidor" }
    }
}
