// Stand-in for Firebase Firestore's value types (FieldValue, FieldPath, SetOptions) and value
// ordering: in-memory, for running the app here; not Google's code.
package com.google.firebase.firestore

import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp

/** A write-time transform; resolved against the field's old value when the write is applied. */
abstract class FieldValue internal constructor() {
    internal abstract fun resolve(old: Any?, now: () -> Timestamp): Any?

    companion object {
        @JvmStatic fun serverTimestamp(): FieldValue = object : FieldValue() {
            override fun resolve(old: Any?, now: () -> Timestamp) = now()
        }

        @JvmStatic fun arrayUnion(vararg elements: Any): FieldValue = object : FieldValue() {
            val items = elements.map(::normalize)
            override fun resolve(old: Any?, now: () -> Timestamp): Any? {
                val out = (old as? List<*>)?.toMutableList() ?: mutableListOf()
                for (i in items) if (out.none { cmp(it, i) == 0 }) out += i
                return out
            }
        }

        @JvmStatic fun arrayRemove(vararg elements: Any): FieldValue = object : FieldValue() {
            val items = elements.map(::normalize)
            override fun resolve(old: Any?, now: () -> Timestamp) =
                (old as? List<*>).orEmpty().filter { o -> items.none { cmp(o, it) == 0 } }
        }

        @JvmStatic fun increment(l: Long): FieldValue = object : FieldValue() {
            override fun resolve(old: Any?, now: () -> Timestamp): Any = when (old) {
                is Long -> old + l
                is Double -> old + l
                else -> l
            }
        }
    }
}

class FieldPath private constructor(internal val name: String) {
    companion object {
        @JvmStatic fun documentId(): FieldPath = FieldPath(DOC_ID)
    }
}

internal const val DOC_ID = "__name__"

/** Only merge exists: a set with options merges the given top-level fields into the document. */
class SetOptions private constructor() {
    companion object {
        @JvmStatic fun merge(): SetOptions = SetOptions()
    }
}

class FirebaseFirestoreException(message: String) : FirebaseException(message)

/** Values as Firestore stores them: whole numbers as Long, fractions as Double. */
internal fun normalize(v: Any?): Any? = when (v) {
    null, is String, is Boolean, is Long, is Double, is Timestamp -> v
    is Int, is Short, is Byte -> (v as Number).toLong()
    is Float -> v.toDouble()
    is List<*> -> v.map(::normalize)
    is Map<*, *> -> v.entries.associate { (k, x) -> k.toString() to normalize(x) }
    else -> throw IllegalArgumentException("Unsupported Firestore value: ${v::class.java.name}")
}

// Firestore's order of types: null < booleans < numbers < timestamps < strings < arrays < maps.
private fun rank(v: Any?): Int = when (v) {
    null -> 0; is Boolean -> 1; is Long, is Double -> 2; is Timestamp -> 3
    is String -> 4; is List<*> -> 5; is Map<*, *> -> 6; else -> 7
}

internal fun sameType(a: Any?, b: Any?) = rank(a) == rank(b)

/** Total order of stored values; Long and Double compare by numeric value. */
internal fun cmp(a: Any?, b: Any?): Int {
    val r = rank(a).compareTo(rank(b))
    if (r != 0) return r
    return when (a) {
        is Boolean -> a.compareTo(b as Boolean)
        is Long -> if (b is Long) a.compareTo(b) else a.toDouble().compareTo(b as Double)
        is Double -> a.compareTo((b as Number).toDouble())
        is Timestamp -> a.compareTo(b as Timestamp)
        is String -> a.compareTo(b as String)
        is List<*> -> lex(a, b as List<*>)
        is Map<*, *> -> lex(flat(a), flat(b as Map<*, *>))
        else -> 0
    }
}

private fun lex(a: List<*>, b: List<*>): Int {
    for (i in 0 until minOf(a.size, b.size)) cmp(a[i], b[i]).let { if (it != 0) return it }
    return a.size.compareTo(b.size)
}

private fun flat(m: Map<*, *>): List<Any?> =
    m.entries.sortedBy { it.key.toString() }.flatMap { listOf(it.key.toString(), it.value) }
