/*
 * Fetches this device's Firebase Cloud Messaging token and saves it through Repository, silently
 * ignoring failures.
 */
package pt.veltetra.app.data

import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.tasks.await

suspend fun registerTokenOf() {
    try {
        val t = FirebaseMessaging.getInstance().token.await()
        Repository.saveToken(t)
    } catch (e: Exception) { }
}
