// Stand-in for Firebase Firestore: in-memory, for running the app here; not Google's code.
// Every operation runs at once in the calling thread and returns an already-completed Task.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date

internal enum class Kind { SET, MERGE, UPDATE, DELETE }

private typealias Row = Map.Entry<String, Map<String, Any?>>

internal class Write(val path: String, val kind: Kind, val data: Map<String, Any?> = emptyMap())

class FirebaseFirestore private constructor() {
    private val lock = Any()
    private val docs = HashMap<String, Map<String, Any?>>() // document path -> fields
    private val watches = ArrayList<Watch>()
    private var clock = 0L // last server timestamp, in ms
    private var seq = 0L   // numbers the snapshots handed to listeners

    private class Watch(val spec: Spec, val listener: EventListener<QuerySnapshot>) {
        var shown: List<Pair<String, Map<String, Any?>?>>? = null // what the listener last got
        var sent = 0L
        @Volatile var on = true
    }

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)
    fun collectionGroup(collectionId: String): Query = Query(this, Spec(collectionId, group = true))

    fun runBatch(function: WriteBatch.Function): Task<Void> {
        val batch = WriteBatch()
        function.apply(batch)
        return commit(batch.ops)
    }

    /** Runs [function] under the lock, so no other write comes between its reads and its writes. */
    fun <TResult> runTransaction(function: Transaction.Function<TResult>): Task<TResult> {
        // The function runs exactly once here, while Firestore may run it several times, retrying
        // when a document it read changes before the commit.
        val t = Transaction(this)
        var result: TResult? = null
        val done = try { commit { result = function.apply(t); t.ops } } catch (e: Exception) { Tasks.forException(e) }
        @Suppress("UNCHECKED_CAST")
        return if (done.isSuccessful) Tasks.forResult(result as TResult) else Tasks.forException(done.exception!!)
    }

    internal fun read(ref: DocumentReference): DocumentSnapshot =
        synchronized(lock) { DocumentSnapshot(ref, docs[ref.path]) }

    internal fun query(spec: Spec): QuerySnapshot = synchronized(lock) { run(spec) }

    internal fun commit(writes: List<Write>): Task<Void> = commit { writes }

    /** Applies all writes that [plan] gives together, or none if an update finds no document; then notifies. */
    private fun commit(plan: () -> List<Write>): Task<Void> {
        val calls = ArrayList<() -> Unit>()
        // No security rules are checked here, while Firestore rejects any write that the project's
        // rules deny.
        synchronized(lock) {
            val writes = plan()
            // Server timestamps come from this machine's clock, raised so they keep increasing
            // across commits, while Firestore sets them on its servers.
            val now = lazy { clock = maxOf(System.currentTimeMillis(), clock + 1); Timestamp(Date(clock)) }
            val staged = LinkedHashMap<String, Map<String, Any?>?>()
            for (w in writes) {
                val old = if (w.path in staged) staged[w.path] else docs[w.path]
                if (w.kind == Kind.UPDATE && old == null)
                    return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: ${w.path}"))
                staged[w.path] = if (w.kind == Kind.DELETE) null else {
                    val out = LinkedHashMap(old.takeIf { w.kind != Kind.SET }.orEmpty())
                    for ((k, v) in w.data) out[k] = if (v is FieldValue) v.resolve(out[k]) { now.value } else normalize(v)
                    out
                }
            }
            for ((p, d) in staged) if (d == null) docs.remove(p) else docs[p] = d
            for (w in watches) if (staged.keys.any(w.spec::covers)) {
                val snap = run(w.spec)
                val shown = snap.documents.map { it.reference.path to it.data }
                if (shown != w.shown) {
                    w.shown = shown
                    val n = ++seq
                    calls += { deliver(w, snap, n) }
                }
            }
        }
        calls.forEach { it() }
        return Tasks.forResult(null)
    }

    internal fun listen(spec: Spec, listener: EventListener<QuerySnapshot>): ListenerRegistration {
        val w = Watch(spec, listener)
        val snap: QuerySnapshot
        val n: Long
        synchronized(lock) {
            snap = run(spec)
            w.shown = snap.documents.map { it.reference.path to it.data }
            watches += w
            n = ++seq
        }
        deliver(w, snap, n)
        return ListenerRegistration {
            w.on = false
            synchronized(lock) { watches -= w }
        }
    }

    // Called outside the lock; a snapshot older than one already delivered is dropped.
    private fun deliver(w: Watch, snap: QuerySnapshot, n: Long) {
        val go = synchronized(w) { (w.on && n > w.sent).also { if (it) w.sent = n } }
        // The error argument is always null here, while Firestore may pass an exception, for
        // example when a read is denied.
        if (go) w.listener.onEvent(snap, null)
    }

    /** Runs a query over the stored documents; call with the lock held. */
    private fun run(s: Spec): QuerySnapshot {
        check(!s.last || s.orders.isNotEmpty()) { "limitToLast() queries require an orderBy() clause" }
        // An inequality filter without orderBy orders by its field, as in Firestore.
        val orders = s.orders.ifEmpty { listOfNotNull(s.filters.firstOrNull { it.op == Op.GT }?.let { it.field to false }) }
        listOfNotNull(s.start, s.end).forEach { require(it.size <= orders.size) { "Too many cursor values" } }
        fun value(e: Row, f: String): Any? = if (f == DOC_ID) e.key.substringAfterLast('/') else e.value[f]
        // How the row sorts against these order-by values, each in its clause's direction.
        fun against(e: Row, values: List<Any?>): Int {
            for (i in values.indices) {
                val c = cmp(value(e, orders[i].first), values[i])
                if (c != 0) return if (orders[i].second) -c else c
            }
            return 0
        }
        val lastDesc = orders.lastOrNull()?.second == true // ties go by path, in the last direction
        val rows = docs.entries
            .filter { e -> s.covers(e.key) && s.filters.all { it.test(e.value) } && orders.all { it.first == DOC_ID || it.first in e.value } }
            .sortedWith { a, b ->
                against(a, orders.map { value(b, it.first) }).takeIf { it != 0 }
                    ?: cmp(a.key.split('/'), b.key.split('/')).let { if (lastDesc) -it else it }
            }
            .filter { e -> (s.start == null || against(e, s.start) >= 0) && (s.end == null || against(e, s.end) <= 0) }
        val cut = s.limit?.toInt()?.let { n -> if (s.last) rows.takeLast(n) else rows.take(n) } ?: rows
        return QuerySnapshot(cut.map { DocumentSnapshot(DocumentReference(this, it.key), it.value) })
    }

    companion object {
        private val instance = FirebaseFirestore()
        @JvmStatic fun getInstance(): FirebaseFirestore = instance
    }
}

class DocumentReference internal constructor(private val db: FirebaseFirestore, internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(db, "$path/$collectionPath")
    fun get(): Task<DocumentSnapshot> = Tasks.forResult(db.read(this))
    fun set(data: Map<String, Any?>): Task<Void> = db.commit(listOf(Write(path, Kind.SET, data)))
    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> = db.commit(listOf(Write(path, Kind.MERGE, data)))
    fun update(data: Map<String, Any?>): Task<Void> = db.commit(listOf(Write(path, Kind.UPDATE, data)))
    fun update(field: String, value: Any?): Task<Void> = update(mapOf(field to value))
    fun delete(): Task<Void> = db.commit(listOf(Write(path, Kind.DELETE)))
}

class WriteBatch internal constructor() {
    internal val ops = ArrayList<Write>()

    fun set(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch {
        ops += Write(documentRef.path, Kind.SET, data)
        return this
    }

    fun set(documentRef: DocumentReference, data: Map<String, Any?>, options: SetOptions): WriteBatch {
        ops += Write(documentRef.path, Kind.MERGE, data)
        return this
    }

    fun interface Function {
        fun apply(batch: WriteBatch)
    }
}

class Transaction internal constructor(private val db: FirebaseFirestore) {
    internal val ops = ArrayList<Write>()

    /**
     * Reads after writes are allowed here, while Firestore requires every read in a transaction to
     * come before its writes.
     */
    fun get(documentRef: DocumentReference): DocumentSnapshot = db.read(documentRef)

    fun delete(documentRef: DocumentReference): Transaction {
        ops += Write(documentRef.path, Kind.DELETE)
        return this
    }

    fun update(documentRef: DocumentReference, field: String, value: Any?): Transaction {
        ops += Write(documentRef.path, Kind.UPDATE, mapOf(field to value))
        return this
    }

    fun interface Function<TResult> {
        fun apply(transaction: Transaction): TResult
    }
}
