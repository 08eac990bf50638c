package pt.veltetra.app.data

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

internal suspend fun logoutAction() {
    // Removing the push token is best effort; sign-out happens regardless.
    try {
        val t = FirebaseMessaging.getInstance().token.await()
        // The token string itself is the document id in the tokens collection.
        Repository.db.collection("tokens").document(t).delete().await()
    } catch (e: Exception) {}
    Repository.auth.signOut()
}
