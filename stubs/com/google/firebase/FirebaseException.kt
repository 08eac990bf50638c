// Stand-in for Firebase's base exception, plus the random ids the stand-ins hand out; not Google's code.
package com.google.firebase

import java.security.SecureRandom

open class FirebaseException(message: String) : Exception(message)

private val rnd = SecureRandom()
private const val CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

/** A random string of [n] letters and digits (document ids, uids, tokens). */
internal fun randomId(n: Int): String = String(CharArray(n) { CHARS[rnd.nextInt(CHARS.length)] })
