/*
 * Passes the current Firebase user, possibly null, to Repository.loadMe.
 */
package pt.veltetra.app.data

import com.google.firebase.auth.FirebaseAuth

internal suspend fun initAuthLoad(fa: FirebaseAuth) {
    Repository.loadMe(fa.currentUser)
}
