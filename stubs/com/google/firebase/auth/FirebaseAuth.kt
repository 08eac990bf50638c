// Stand-in for Firebase Authentication: email/password accounts kept in memory, for running the
// app here; no mail is sent; not Google's code.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import com.google.firebase.randomId
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAuthException(val errorCode: String, message: String) : FirebaseException(message)

class AuthResult internal constructor(val user: FirebaseUser?)

class GetTokenResult internal constructor(val token: String?)

open class AuthCredential internal constructor(internal val email: String, internal val password: String)

object EmailAuthProvider {
    @JvmStatic fun getCredential(email: String, password: String): AuthCredential = AuthCredential(email, password)
}

class FirebaseUser internal constructor(private val auth: FirebaseAuth, val uid: String, val email: String?) {
    internal var password = ""
    internal var token: String? = null

    /**
     * Tokens here are random 40-character strings that never expire, while Firebase issues signed
     * JWT ID tokens that expire after an hour.
     */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> = auth.call { GetTokenResult(auth.tokenOf(this, forceRefresh)) }
    fun reauthenticate(credential: AuthCredential): Task<Void> = auth.call { auth.check(this, credential); null }
    /**
     * Deleting never asks for a recent sign-in here, while Firebase can fail this with
     * ERROR_REQUIRES_RECENT_LOGIN.
     */
    fun delete(): Task<Void> = auth.call { if (!auth.deleteUser(uid)) auth.gone(); null }
}

class FirebaseAuth private constructor() {
    /** A password-reset mail that would have gone out, and the language it would be in. */
    data class ResetMail(val email: String, val languageCode: String?)

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val lock = Any()
    private val users = LinkedHashMap<String, FirebaseUser>() // by lower-case email
    private val tokens = HashMap<String, FirebaseUser>()
    private val listeners = CopyOnWriteArrayList<AuthStateListener>()
    private val mails = ArrayList<ResetMail>()
    private var language: String? = null

    @Volatile var currentUser: FirebaseUser? = null
        private set

    val sentResetMails: List<ResetMail> get() = synchronized(lock) { mails.toList() }

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners += listener
        listener.onAuthStateChanged(this)
    }

    /**
     * The returned task is already complete when this returns, while Firebase completes it later,
     * after its network call.
     */
    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> = call {
        val u = synchronized(lock) { userOf(email).also { check(it, EmailAuthProvider.getCredential(email, password)) } }
        switchTo(u)
        AuthResult(u)
    }

    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> = call {
        val u = synchronized(lock) {
            val key = valid(email)
            if (password.length < 6) fail("ERROR_WEAK_PASSWORD", "Password should be at least 6 characters")
            if (key in users) fail("ERROR_EMAIL_ALREADY_IN_USE", "The email address is already in use by another account.")
            FirebaseUser(this, randomId(28), key).also { it.password = password; users[key] = it }
        }
        switchTo(u)
        AuthResult(u)
    }

    fun signOut() = switchTo(null)

    fun setLanguageCode(languageCode: String) = synchronized(lock) { language = languageCode }

    fun sendPasswordResetEmail(email: String): Task<Void> = call {
        synchronized(lock) { mails += ResetMail(userOf(email).email!!, language) }
        null
    }

    /** The signed-up user this ID token was issued to, or null (for the site API stand-in). */
    fun userByToken(token: String): FirebaseUser? = synchronized(lock) { tokens[token] }

    /** Removes the account with this uid (signing out if it is the current one); false if none. */
    fun deleteUser(uid: String): Boolean {
        synchronized(lock) {
            val u = users.values.firstOrNull { it.uid == uid } ?: return false
            users.values.remove(u)
            tokens.values.removeAll { it === u }
        }
        if (currentUser?.uid == uid) switchTo(null)
        return true
    }

    internal fun tokenOf(u: FirebaseUser, refresh: Boolean): String = synchronized(lock) {
        if (users[u.email] !== u) gone()
        val old = u.token
        if (old != null && !refresh) return old
        randomId(40).also { u.token = it; tokens[it] = u } // older tokens stay valid
    }

    internal fun check(u: FirebaseUser, c: AuthCredential) = synchronized(lock) {
        if (users[u.email] !== u) gone()
        if (valid(c.email) != u.email) fail("ERROR_USER_MISMATCH", "The credential belongs to another user.")
        if (c.password != u.password) fail("ERROR_WRONG_PASSWORD", "The password is invalid.")
    }

    /** Runs [block] now and returns its outcome as a completed task. */
    internal fun <T> call(block: () -> T?): Task<T> =
        try { Tasks.forResult(block()) } catch (e: FirebaseAuthException) { Tasks.forException(e) }

    private fun valid(email: String): String = email.trim().lowercase().also {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(it)) fail("ERROR_INVALID_EMAIL", "The email address is badly formatted.")
    }

    private fun userOf(email: String): FirebaseUser =
        users[valid(email)] ?: fail("ERROR_USER_NOT_FOUND", "There is no user record corresponding to this identifier.")

    private fun fail(code: String, message: String): Nothing = throw FirebaseAuthException(code, message)
    internal fun gone(): Nothing = fail("ERROR_USER_NOT_FOUND", "The user account has been deleted.")

    private fun switchTo(u: FirebaseUser?) {
        val changed = synchronized(lock) { (currentUser !== u).also { currentUser = u } }
        // Listeners run at once on the thread that changed the user, while Firebase posts them to
        // the main thread.
        if (changed) listeners.forEach { it.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()
        @JvmStatic fun getInstance(): FirebaseAuth = instance
    }
}
