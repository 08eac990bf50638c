package pt.veltetra.app.data

import kotlinx.coroutines.tasks.await
import com.google.firebase.firestore.FieldValue

suspend fun respondRequestAction(from: String, m: Me, accept: Boolean) {
    try {
        // Id is requester uid, underscore, responder uid; e.g. "a_b".
        val ref = Repository.db.collection("follows").document("${from}_${m.uid}")
        // A rejection deletes the request and returns before any notification.
        if (accept) ref.update("ok", true).await() else { ref.delete().await(); return }
        Repository.pingPush("accept", from) // notifica o pedinte que foi aceite
        // a falha ao gravar a notificação não é mostrada ao utilizador
        try {
            Repository.db.collection("notifs").add(mapOf(
                "to" to from, "from" to m.uid,
                "text" to "${m.name} aceitou o teu pedido para seguir",
                "ts" to FieldValue.serverTimestamp(), "read" to false)).await()
        } catch (e: Exception) { }
    } catch (e: Exception) {
        // Shown for failures outside the inner try, such as the update or delete.
        Repository._notice.value = "Não foi possível responder ao pedido."
    }
}
