/*
 * Streams the latest 200 messages between the signed-in user and other, oldest first. Each
 * snapshot sends the whole list again, and the listener is removed when the channel closes.
 */
package pt.veltetra.app.data

import com.google.firebase.firestore.Query
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

internal suspend fun ProducerScope<List<ChatMsg>>.collectMessages(other: String) {
    // With no signed-in user, send one empty list and wait until closed.
    val me = Repository._me.value?.uid ?: run {
        trySend(emptyList())
        awaitClose { }
        return
    }
    val reg = Repository.db.collection("chats").document(Repository.chatId(me, other))
        .collection("messages").orderBy("ts", Query.Direction.ASCENDING).limitToLast(200)
        .addSnapshotListener { s, _ ->
            if (s == null) return@addSnapshotListener
            // A message without ts falls back to the current time.
            val msgs = s.documents.map { d ->
                ChatMsg(
                    id = d.id,
                    mine = d.getString("from") == me,
                    text = d.getString("text") ?: "",
                    ts = d.getTimestamp("ts")?.toDate()?.time ?: System.currentTimeMillis()
                )
            }
            trySend(msgs)
        }
    awaitClose { reg.remove() }
}
