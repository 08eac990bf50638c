// Stand-in for Firebase Firestore's queries and snapshots: in-memory, for running the app here;
// not Google's code.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import com.google.firebase.randomId

/**
 * Queries held in memory: each builder call copies the Spec with one more clause, and get or
 * addSnapshotListener hands that Spec to the FirebaseFirestore instance to run.
 */
internal enum class Op { EQ, GT, CONTAINS }

internal class Filter(val field: String, val op: Op, val value: Any?) {
    fun test(d: Map<String, Any?>): Boolean {
        if (!d.containsKey(field)) return false
        val x = d[field]
        return when (op) {
            Op.EQ -> cmp(x, value) == 0
            Op.GT -> sameType(x, value) && cmp(x, value) > 0
            Op.CONTAINS -> x is List<*> && x.any { cmp(it, value) == 0 }
        }
    }
}

/** What a query asks for: a collection path (or, for a group, a collection id) and its clauses. */
internal data class Spec(
    val coll: String, val group: Boolean = false,
    val filters: List<Filter> = emptyList(),
    val orders: List<Pair<String, Boolean>> = emptyList(), // field, descending
    val limit: Long? = null, val last: Boolean = false,
    val start: List<Any?>? = null, val end: List<Any?>? = null,
) {
    /** Whether the document at [path] lies in the queried collection (or group). */
    fun covers(path: String): Boolean {
        val parent = path.substringBeforeLast('/', "")
        return if (group) parent.substringAfterLast('/') == coll else parent == coll
    }
}

open class Query internal constructor(internal val db: FirebaseFirestore, internal val spec: Spec) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun with(s: Spec) = Query(db, s)
    private fun where(field: String, op: Op, value: Any?) =
        with(spec.copy(filters = spec.filters + Filter(field, op, normalize(value))))

    fun whereEqualTo(field: String, value: Any?): Query = where(field, Op.EQ, value)
    fun whereGreaterThan(field: String, value: Any): Query = where(field, Op.GT, value)
    fun whereArrayContains(field: String, value: Any): Query = where(field, Op.CONTAINS, value)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        with(spec.copy(orders = spec.orders + (field to (direction == Direction.DESCENDING))))
    fun orderBy(fieldPath: FieldPath, direction: Direction = Direction.ASCENDING): Query = orderBy(fieldPath.name, direction)

    fun limit(limit: Long): Query = with(spec.copy(limit = limit, last = false))
    fun limitToLast(limit: Long): Query = with(spec.copy(limit = limit, last = true))
    fun startAt(vararg fieldValues: Any?): Query = with(spec.copy(start = fieldValues.map(::normalize)))
    fun endAt(vararg fieldValues: Any?): Query = with(spec.copy(end = fieldValues.map(::normalize)))

    /**
     * Returns a task that is already complete with the result, unlike Firestore, whose get
     * finishes later.
     */
    fun get(): Task<QuerySnapshot> = Tasks.forResult(db.query(spec))
    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration = db.listen(spec, listener)
}

class CollectionReference internal constructor(db: FirebaseFirestore, internal val path: String) : Query(db, Spec(path)) {
    fun document(): DocumentReference = document(randomId(20))
    fun document(documentPath: String): DocumentReference = DocumentReference(db, "$path/$documentPath")
    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        ref.set(data)
        return Tasks.forResult(ref)
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun size(): Int = documents.size
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, internal val data: Map<String, Any?>?) {
    val id: String get() = reference.id
    fun exists(): Boolean = data != null
    /**
     * Reads only a top-level key, so a dotted path is not followed into nested maps as it is in
     * Firestore.
     */
    fun get(field: String): Any? = data?.get(field)
    fun getString(field: String): String? = get(field) as String?
    fun getBoolean(field: String): Boolean? = get(field) as Boolean?
    fun getLong(field: String): Long? = (get(field) as Number?)?.toLong()
    fun getTimestamp(field: String): Timestamp? = get(field) as Timestamp?
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}
