package pt.veltetra.app.data

import android.content.Context
import android.content.SharedPreferences
import com.google.firebase.Timestamp
import com.google.firebase.auth.EmailAuthProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.firebase.firestore.SetOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.tasks.await
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import java.util.Date

/**
 * Estado da app sincronizado com o Firestore: publicações, histórias, agenda,
 * perfil, seguidores, conversas e notificações.
 */
object Repository {

    private const val SITE = "https://site.example"

    /** Endereço da API do site; aponta-se para outro servidor onde este não se alcança. */
    var api = "https://app.example/api"

    internal val db get() = FirebaseFirestore.getInstance()
    internal val auth get() = FirebaseAuth.getInstance()

    /**
     * SupervisorJob keeps one failed launch from cancelling the others. Main.immediate runs the
     * start of each launch at once when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var started = false
    private val regs = mutableListOf<ListenerRegistration>()
    private var prefs: SharedPreferences? = null

    // ===== Estado =====

    internal val _me = MutableStateFlow<Me?>(null)
    val me: StateFlow<Me?> = _me.asStateFlow()

    private val _posts = MutableStateFlow<List<Post>>(emptyList())
    private val _following = MutableStateFlow<Set<String>>(emptySet())
    private val _privUids = MutableStateFlow<Set<String>>(emptySet())

    /** Pedidos para seguir que ainda esperam a minha resposta. */
    private val _pendingRequests = MutableStateFlow<List<String>>(emptyList())
    val requests: StateFlow<List<String>> = _pendingRequests.asStateFlow()

    /** Publicações visíveis: dos privados só aparecem as de quem eu sigo (ou as minhas, ou se for admin). */
    val posts: StateFlow<List<Post>> =
        combine(_posts, _following, _privUids, _me) { all, f, pv, m ->
            all.filter {
                !(pv.contains(it.uid) && it.uid != m?.uid && !f.contains(it.uid) && m?.isAdmin != true)
            }.sortedWith(
                compareByDescending<Post> { p -> p.ts }.thenByDescending { p -> f.contains(p.uid) }.thenByDescending { p -> p.cc }
                    .thenByDescending { p -> p.up.size }
            )
        }.stateIn(scope, SharingStarted.Eagerly, emptyList())

    private val _stories = MutableStateFlow<List<Story>>(emptyList())
    val stories: StateFlow<List<Story>> = _stories.asStateFlow()

    private val _events = MutableStateFlow<List<EventAnnouncement>>(emptyList())
    val events: StateFlow<List<EventAnnouncement>> = _events.asStateFlow()

    private val _profiles = MutableStateFlow<List<Profile>>(emptyList())
    val profiles: StateFlow<List<Profile>> = _profiles.asStateFlow()

    internal val _notice = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = _notice.asStateFlow()
    fun clearNotice() { _notice.value = null }

    private val _notifs = MutableStateFlow<List<AppNotification>>(emptyList())
    private val _seen = MutableStateFlow(0L)
    /** Notificações pessoais mais os eventos novos da agenda. */
    val notifications: Flow<List<AppNotification>> =
        combine(_notifs, _events, _seen) { n, e, seen ->
            (n + e.map { AppNotification("e${it.id}", "Novo evento: ${it.title} · ${it.place}", it.ts, it.ts > seen) })
                .sortedByDescending { it.ts }
        }

    private val _chats = MutableStateFlow<List<Chat>>(emptyList())
    val chats: StateFlow<List<Chat>> = _chats.asStateFlow()

    val unreadChats: Flow<Int> = _chats.map { list ->
        list.count { it.unread }
    }

    private val _followers = MutableStateFlow<Set<String>>(emptySet())
    val following: StateFlow<Set<String>> = _following.asStateFlow()
    val followers: StateFlow<Set<String>> = _followers.asStateFlow()

    // ===== Iniciar =====

    fun init(ctx: Context) {
        // Listeners are registered once per process. Later calls do nothing.
        if (started) return
        started = true

        prefs = ctx.getSharedPreferences("veltetra", Context.MODE_PRIVATE)
        // The last seen instant, 0 on first run, so every event starts unread.
        _seen.value = prefs?.getLong("seen", 0L) ?: 0L

        // The feed holds the 40 newest posts. vote and addComment only work on posts in this list.
        db.collection("posts").orderBy("ts", Query.Direction.DESCENDING).limit(40)
            .addSnapshotListener { s, _ ->
                if (s != null) _posts.value = s.documents.map { d -> toPost(d) }
            }

        // The expiry cutoff is taken once, when init runs. Stories whose expiresAt passes later
        // stay in the results of this listener.
        db.collection("stories").whereGreaterThan("expiresAt", Timestamp.now())
            .addSnapshotListener { s, _ ->
                if (s != null) _stories.value = groupStories(s.documents)
            }

        db.collection("events").orderBy("ts", Query.Direction.DESCENDING).limit(20)
            .addSnapshotListener { s, _ ->
                if (s != null) _events.value = s.documents.map { d -> toEvent(d) }
            }

        // Sessão do Authentication → perfil do Firestore
        auth.addAuthStateListener { fa ->
            if (!creating) scope.launch { initAuthLoad(fa) }
        }

        // Páginas privadas (para as esconder das publicações de quem não segue)
        db.collection("users").whereEqualTo("priv", true).limit(300).addSnapshotListener { s, _ ->
            if (s != null) _privUids.value = s.documents.map { it.id }.toSet()
        }
    }

    // ===== Helpers =====

    internal fun ts(d: DocumentSnapshot): Long = d.getTimestamp("ts")?.toDate()?.time ?: System.currentTimeMillis()
    @Suppress("UNCHECKED_CAST")
    private fun strList(d: DocumentSnapshot, f: String): List<String> = (d.get(f) as? List<String>) ?: emptyList()

    private fun toPost(d: DocumentSnapshot): Post = Post(
        d.id, d.getString("uid") ?: "", d.getString("author") ?: "",
        if (d.getBoolean("admin") == true) Role.ADMIN else Role.USER,
        d.getString("title") ?: "", d.getString("body") ?: "",
        d.getString("tag") ?: "Geral",
        strList(d, "up"), strList(d, "down"),
        (d.getLong("cc") ?: 0).toInt(), ts(d)
    )

    private fun toEvent(d: DocumentSnapshot): EventAnnouncement =
        EventAnnouncement(d.id, d.getString("title") ?: "", d.getString("date") ?: "", d.getString("place") ?: "", ts(d))

    private fun groupStories(docs: List<DocumentSnapshot>): List<Story> {
        // Sorting ascending before grouping keeps each author's slides oldest first, and first()
        // takes the emoji and admin flag from the oldest one. A missing ts sorts as 0, so it comes
        // first.
        val by = docs.sortedBy { it.getTimestamp("ts")?.toDate()?.time ?: 0 }
            .groupBy { it.getString("author") ?: "" }
        return by.map { (author, ds) ->
            Story(
                author, ds.first().getString("emoji") ?: "🌿", ds.first().getBoolean("adm") == true,
                ds.map { d ->
                    StorySlide(d.id, d.getString("uid") ?: "", d.getString("emoji") ?: "🌿",
                        d.getString("title") ?: "", d.getString("text") ?: "",
                        d.getString("img")?.takeIf { it.isNotEmpty() })
                }, ts(ds.last())
            )
        }.sortedByDescending { it.ts }
    }

    internal suspend fun loadMe(u: FirebaseUser?) {
        // Listeners and per-user state from the previous session are dropped first, so nothing
        // from an old account survives a switch or a sign-out.
        regs.forEach { it.remove() }; regs.clear()
        _notifs.value = emptyList()
        _profiles.value = emptyList()
        _following.value = emptySet()
        _followers.value = emptySet()
        _chats.value = emptyList()
        _pendingRequests.value = emptyList()
        // With no user, the per-user state stays cleared and _me becomes null.
        if (u == null) { _me.value = null; return }
        try {
            // A conta só existe se houver perfil.
            val doc = db.collection("users").document(u.uid).get().await()
            // With no profile document, signing out makes the auth listener fire again with a null
            // user, which clears _me.
            if (!doc.exists()) { auth.signOut(); return }
            // roles/{uid} diz se a conta é admin.
            val role = db.collection("roles").document(u.uid).get().await()
            val adm = role.getBoolean("admin") == true
            _me.value = Me(
                u.uid, doc.getString("name") ?: "", doc.getString("bio") ?: "",
                doc.getString("avatar"), adm, doc.getBoolean("priv") == true
            )
            // Notificações pessoais
            regs += db.collection("notifs").whereEqualTo("to", u.uid).addSnapshotListener { s, _ ->
                if (s != null) _notifs.value = s.documents.map { d ->
                    AppNotification(d.id, d.getString("text") ?: "", ts(d), d.getBoolean("read") != true)
                }
            }
            // Seguidores/seguidos, em tempo real
            regs += db.collection("follows").whereEqualTo("a", u.uid).addSnapshotListener { s, _ ->
                if (s != null) _following.value = s.documents.filter { it.getBoolean("ok") != false }.mapNotNull { it.getString("b") }.toSet()
            }
            regs += db.collection("follows").whereEqualTo("b", u.uid).addSnapshotListener { s, _ ->
                if (s != null) {
                    _followers.value = s.documents.filter { it.getBoolean("ok") != false }.mapNotNull { it.getString("a") }.toSet()
                    // Os pedidos para seguir que ainda estão à espera da minha resposta.
                    _pendingRequests.value = s.documents.filter { it.getBoolean("ok") == false }.mapNotNull { it.getString("a") }
                }
            }
            // Conversas
            regs += db.collection("chats").whereArrayContains("members", u.uid).addSnapshotListener { s, _ ->
                if (s != null) _chats.value = s.documents.mapNotNull { d ->
                    val other = strList(d, "members").firstOrNull { it != u.uid } ?: return@mapNotNull null
                    val lastFrom = d.getString("lastFrom") ?: ""
                    val lastTs = d.getTimestamp("lastTs")?.toDate()?.time ?: 0L
                    // The chat counts as unread only when the last message came from the other
                    // member and is newer than my own s_<uid> mark. A missing timestamp counts as
                    // 0, so a message with no mark of mine shows as unread.
                    val seen = d.getTimestamp("s_${u.uid}")?.toDate()?.time ?: 0L         // última leitura minha
                    Chat(d.id, other, d.getString("last") ?: "", lastFrom == u.uid, lastTs,
                        lastFrom.isNotEmpty() && lastFrom != u.uid && lastTs > seen)
                }.sortedByDescending { it.lastTs }
            }
            // Só o admin recebe a lista de perfis.
            if (adm) regs += db.collection("users").limit(100).addSnapshotListener { s, _ ->
                if (s != null) scope.launch {
                    // O papel de admin está em roles, não no perfil.
                    val admins = try { db.collection("roles").whereEqualTo("admin", true).get().await().documents.map { it.id } } catch (_: Exception) { emptyList() }
                    _profiles.value = s.documents.filter { it.id != u.uid }.map { d ->
                        Profile(d.id, d.getString("name") ?: "", d.getString("bio") ?: "", d.getString("avatar"), d.id in admins)
                    }
                }
            }
            // The token is registered only after the profile loads, so it gets the current uid.
            registerToken()
        } catch (_: Exception) {}
    }

    // ===== Conta =====

    /** Traduz erros do Authentication para português. */
    private fun authError(e: Exception): String {
        val code = (e as? FirebaseAuthException)?.errorCode
        return when (code) {
            "ERROR_INVALID_CREDENTIAL", "ERROR_USER_NOT_FOUND", "ERROR_WRONG_PASSWORD" ->
                "Email ou palavra-passe errados"
            "ERROR_EMAIL_ALREADY_IN_USE" -> "Esse email já tem conta"
            "ERROR_TOO_MANY_REQUESTS" -> "Demasiadas tentativas. Tenta mais tarde"
            "ERROR_INVALID_EMAIL" -> "Email inválido"
            "ERROR_WEAK_PASSWORD" -> "A palavra-passe precisa de 6 ou mais caracteres"
            else -> "Não foi possível concluir. Verifica a ligação."
        }
    }

    suspend fun login(email: String, pass: String): String? = try {
        auth.signInWithEmailAndPassword(email.trim(), pass).await()
        null
    } catch (e: Exception) { authError(e) }

    /** Envia o e-mail para escolher uma palavra-passe nova. */
    suspend fun resetPassword(email: String): String? {
        if (email.isBlank()) return "Escreve primeiro o teu email"
        return try {
            // O e-mail sai em português.
            auth.setLanguageCode("pt")
            auth.sendPasswordResetEmail(email.trim()).await()
            null
        } catch (e: Exception) { authError(e) }
    }

    // Enquanto a conta é criada, o listener da sessão não carrega o perfil.
    private var creating = false

    suspend fun register(username: String, email: String, pass: String): String? {
        val name = username.trim()
        // The name must be 3–20 of letters, digits, "_", "." or "-". "ana.m" passes, "a b" and
        // "al" do not.
        if (!Regex("^[\\w.\\-]{3,20}$").matches(name))
            return "Nome inválido (3–20: letras, números . _ -)"
        if (pass.length < 6) return "A palavra-passe precisa de 6 ou mais caracteres"
        val lower = name.lowercase()
        return try {
            // O nome tem de estar livre antes de criar a conta.
            if (db.collection("usernames").document(lower).get().await().exists())
                return "Esse nome já está em uso"

            // While this flag is set, the auth listener skips loadMe, so the profile is not read
            // before the batch below writes it. Every exit path must reset it, and loadMe runs by
            // hand at the end.
            creating = true
            val u = auth.createUserWithEmailAndPassword(email.trim(), pass).await().user!!
            try {
                // O nome e o perfil gravam-se juntos, num só batch.
                db.runBatch { b ->
                    b.set(db.collection("usernames").document(lower), mapOf("uid" to u.uid))
                    b.set(db.collection("users").document(u.uid), mapOf(
                        "name" to name, "bio" to "", "ts" to FieldValue.serverTimestamp()))
                }.await()
            } catch (e: Exception) {
                // Se não foi possível guardar o perfil, apagamos a conta acabada de criar.
                try { u.delete().await() } catch (e2: Exception) { return authError(e2).also { creating = false } }
                creating = false
                return "Não foi possível criar a conta. Tenta outro nome."
            }
            creating = false
            // The profile is loaded directly because the auth listener was skipped while creating.
            loadMe(u)
            null
        } catch (e: Exception) { creating = false; authError(e) }
    }

    fun logout() { scope.launch { logoutAction() } }

    // ===== Interações =====

    fun vote(id: String, delta: Int) {
        val m = _me.value ?: return
        val p = _posts.value.firstOrNull { it.id == id } ?: return
        val field = if (delta > 0) "up" else "down"
        val opp = if (delta > 0) "down" else "up"
        // The vote toggles. A second up from the same uid removes it. A first up also takes the
        // uid out of "down", so one uid is never in both lists. For example, up with uid in down
        // gives up += uid and down -= uid.
        val has = (if (delta > 0) p.up else p.down).contains(m.uid)
        val upd = mutableMapOf<String, Any>(
            field to if (has) FieldValue.arrayRemove(m.uid) else FieldValue.arrayUnion(m.uid)
        )
        // When the vote is only being withdrawn, the opposite list is left untouched.
        if (!has) upd[opp] = FieldValue.arrayRemove(m.uid)
        db.collection("posts").document(id).update(upd)
    }

    fun addPost(title: String, body: String) {
        val m = _me.value ?: return
        db.collection("posts").add(mapOf(
            "uid" to m.uid, "author" to m.name, "admin" to m.isAdmin,
            "title" to title.take(120), "body" to body.take(2000), "tag" to "Geral",
            "up" to emptyList<String>(), "down" to emptyList<String>(), "cc" to 0,
            "ts" to FieldValue.serverTimestamp()
        ))
    }

    /** Apaga uma publicação. */
    fun deletePost(id: String) { db.collection("posts").document(id).delete() }

    fun comments(postId: String): Flow<List<Comment>> = callbackFlow {
        val reg = db.collection("posts").document(postId).collection("comments")
            .orderBy("ts")
            .addSnapshotListener { snap, _ ->
                if (snap != null) trySend(snap.documents.map {
                    // Missing fields become empty strings.
                    Comment(it.id, it.getString("uid") ?: "", it.getString("author") ?: "",
                        it.getString("text") ?: "", ts(it))
                })
            }
        // Removes the listener when the collector cancels.
        awaitClose { reg.remove() }
    }

    fun addComment(postId: String, text: String) {
        val m = _me.value ?: return
        val p = _posts.value.firstOrNull { it.id == postId } ?: return
        scope.launch {
            val t = text.trim()
            if (t.isEmpty()) return@launch
            addComment(postId, m, t, p)
        }
    }

    /**
     * Every failure is swallowed, so callers get no signal.
     */
    suspend fun addComment(postId: String, me: Me, text: String, post: Post) {
        try {
            val ref = db.collection("posts").document(postId)
            ref.collection("comments").add(
                mapOf("uid" to me.uid, "author" to me.name, "text" to text.take(500),
                    "ts" to FieldValue.serverTimestamp())
            ).await()
            // Runs only after the comment write succeeded; increment is applied server-side, so
            // concurrent comments are all counted.
            ref.update("cc", FieldValue.increment(1)).await()
            // Commenting on your own post sends no notification.
            if (post.uid != me.uid) {
                db.collection("notifs").add(
                    mapOf("to" to post.uid, "from" to me.uid,
                        "text" to "${me.name} comentou no teu post “${post.title}”",
                        "ts" to FieldValue.serverTimestamp(), "read" to false)
                ).await()
            }
        } catch (e: Exception) { }
    }

    /** Apaga um comentário e desconta-o no contador. */
    fun deleteComment(postId: String, id: String) {
        scope.launch {
            try {
                val ref = db.collection("posts").document(postId)
                val c = ref.collection("comments").document(id)
                // One transaction: a comment that is already gone is not counted down again.
                db.runTransaction { t ->
                    if (t.get(c).exists()) t.delete(c).update(ref, "cc", FieldValue.increment(-1))
                }.await()
            } catch (e: Exception) { }
        }
    }

    fun addStory(emoji: String, title: String, text: String, image: String?) {
        val m = _me.value ?: return
        db.collection("stories").add(mapOf(
            "uid" to m.uid, "author" to m.name, "adm" to m.isAdmin,
            "emoji" to emoji, "title" to title, "text" to text, "img" to (image ?: ""),
            "ts" to FieldValue.serverTimestamp(),
            "expiresAt" to Timestamp(Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000))
        ))
    }

    /** Apaga um conto. */
    fun deleteStory(id: String) { db.collection("stories").document(id).delete() }

    /** Atualiza a biografia e o avatar do próprio perfil. */
    fun updateProfile(bio: String, avatar: String?) { val m = _me.value ?: return; scope.launch { db.collection("users").document(m.uid).update(mapOf("bio" to bio, "avatar" to avatar)).await(); _me.value = m.copy(bio = bio, avatar = avatar) } }

    suspend fun loadProfile(uid: String): Profile? = try {
        db.collection("users").document(uid).get().await().takeIf { it.exists() }?.let { d -> Profile(uid, d.getString("name") ?: "", d.getString("bio") ?: "", d.getString("avatar"), isPrivate = d.getBoolean("priv") == true) }
    } catch (_: Exception) { null }

    /** As últimas publicações de um utilizador, da mais recente para a mais antiga. */
    suspend fun postsOf(uid: String): List<Post> = try {
        db.collection("posts").whereEqualTo("uid", uid).limit(20).get().await()
            .documents.map { toPost(it) }.sortedByDescending { it.ts }
    } catch (_: Exception) { emptyList() }

    /** Id da conversa entre duas pessoas: os dois uid ordenados, unidos por "_". */
    internal fun chatId(a: String, b: String): String = listOf(a, b).sorted().joinToString("_")

    /** Isto começa à escuta das mensagens de uma conversa. */
    fun messages(other: String): Flow<List<ChatMsg>> = callbackFlow { collectMessages(other) }

    /** Envia uma mensagem privada para a caixa do outro utilizador. */
    suspend fun sendMessage(other: String, text: String): Boolean {
        val m = _me.value ?: return false
        val t = text.trim().take(1000)
        if (t.isEmpty()) return false
        return try {
            val chat = chatId(m.uid, other)
            val ref = db.collection("chats").document(chat)
            // A conversa e a mensagem num só batch.
            db.runBatch { b ->
                b.set(ref, mapOf(
                    "members" to listOf(m.uid, other).sorted(),
                    "last" to t.take(80), "lastFrom" to m.uid, "lastTs" to FieldValue.serverTimestamp(),
                    "s_${m.uid}" to FieldValue.serverTimestamp()   // quem envia já a viu
                ), SetOptions.merge())
                b.set(ref.collection("messages").document(), mapOf(
                    "from" to m.uid, "text" to t, "ts" to FieldValue.serverTimestamp()))
            }.await()
            // The push request starts only after the batch has committed.
            pingPush("msg", other)                                               // avisar o outro
            true
        } catch (_: Exception) { false }
    }

    /** Marca a conversa como lida (para se apagar o ponto). */
    fun markChatSeen(other: String) {
        val m = _me.value ?: return
        db.collection("chats").document(chatId(m.uid, other))
            .update("s_${m.uid}", FieldValue.serverTimestamp())
    }

    /** Conta publicações e lista as páginas que o utilizador segue/de quem é seguido. */
    suspend fun statsOf(uid: String): ProfileStats = try {
        val fr = db.collection("follows").whereEqualTo("b", uid).get().await()
        // Accepted and pending followers come from the same query, split by ok.
        val followers = fr.documents.filter { it.getBoolean("ok") != false }.mapNotNull { it.getString("a") }
        val pending = fr.documents.filter { it.getBoolean("ok") == false }.mapNotNull { it.getString("a") }
        val fa = db.collection("follows").whereEqualTo("a", uid).get().await()
        val following = fa.documents.filter { it.getBoolean("ok") != false }.mapNotNull { it.getString("b") }
        val posts = db.collection("posts").whereEqualTo("uid", uid).get().await()
        ProfileStats(posts.size(), followers, following, pending)
    } catch (_: Exception) { ProfileStats(0, emptyList(), emptyList()) }

    /** Segue ou deixa de seguir alguém (com notificação). Páginas privadas ficam à espera. */
    suspend fun setFollow(uid: String, follow: Boolean, targetPrivate: Boolean = false) {
        val m = _me.value ?: return; if (uid == m.uid) return
        // One follow document per ordered pair, with the id "<follower>_<followed>".
        // respondRequest builds the same id from the other side.
        val ref = db.collection("follows").document("${m.uid}_$uid")
        try {
            if (follow) ref.set(mapOf("a" to m.uid, "b" to uid, "ts" to FieldValue.serverTimestamp(),
                "ok" to !targetPrivate)).await()     // página privada: é pedido, a aguardar
            else { ref.delete().await(); return }
        } catch (_: Exception) { return }
        try {
            // The push goes out before the notif document. A failure in either is ignored once the
            // follow is stored.
            pingPush(if (targetPrivate) "request" else "follow", uid)
            db.collection("notifs").add(mapOf(
                "to" to uid, "from" to m.uid,
                "text" to (if (targetPrivate) "${m.name} pediu para te seguir" else "${m.name} começou a seguir-te"),
                "ts" to FieldValue.serverTimestamp(), "read" to false
            )).await()
        } catch (_: Exception) {}
    }

    /** A página privada aceita ou recusa um pedido para seguir. */
    fun respondRequest(from: String, accept: Boolean) { val m = _me.value ?: return; scope.launch {
        respondRequestAction(from, m, accept)
    } }

    /** Ativa a página privada (só quem te segue) ou pública. */
    fun setPrivate(priv: Boolean) { val m = _me.value ?: return; scope.launch {
        db.collection("users").document(m.uid).update("priv", priv).await()
        _me.value = m.copy(isPrivate = priv)
    } }

    /** Procura de membros pelo início do nome. */
    suspend fun searchUsers(q: String): List<Profile> {
        val t = q.trim().lowercase()
        // Queries under 2 characters return nothing.
        if (t.length < 2) return emptyList()
        return try {
            val hits = db.collection("usernames").orderBy(FieldPath.documentId())
                .startAt(t).endAt(t + "\uF8FF").limit(15).get().await().documents
            // My own uid is removed from the hits.
            loadProfiles(hits.mapNotNull { it.getString("uid") }.filter { it != _me.value?.uid })
        } catch (_: Exception) { emptyList() }
    }

    /** Carrega vários perfis em paralelo; os que falham ou não existem ficam de fora. */
    suspend fun loadProfiles(ids: List<String>): List<Profile> = loadProfilesBatch(ids)

    // ===== Moderação =====

    /**
     * Apaga os rastos de um utilizador: comentários, publicações, contos, tokens,
     * seguidores e (sem skipNotifs) notificações e mensagens enviadas.
     * O nome e o perfil são apagados por último.
     */
    internal suspend fun wipe(uid: String, name: String, skipNotifs: Boolean) {
        // The comments query is a collection group over every comments subcollection. The message
        // of its failure points to the index it needs.
        val queries = mutableListOf<Query>(
            db.collectionGroup("comments").whereEqualTo("uid", uid),
            db.collection("posts").whereEqualTo("uid", uid),
            db.collection("stories").whereEqualTo("uid", uid),
            db.collection("tokens").whereEqualTo("uid", uid),
            db.collection("follows").whereEqualTo("a", uid),
            db.collection("follows").whereEqualTo("b", uid)
        )
        if (!skipNotifs) queries.add(db.collection("notifs").whereEqualTo("to", uid))
        val docs = queries.flatMap { it.get().await().documents }
        for (d in docs) d.reference.delete().await()
        if (!skipNotifs) {
            // Mensagens enviadas nas conversas
            db.collection("chats").whereArrayContains("members", uid).get().await().documents.forEach { c ->
                c.reference.collection("messages").whereEqualTo("from", uid).get().await()
                    .documents.forEach { it.reference.delete().await() }
            }
        }
        // The name and profile go last. If an earlier delete throws, the profile still exists and
        // loadMe keeps treating the account as real.
        db.collection("usernames").document(name.lowercase()).delete().await()
        db.collection("users").document(uid).delete().await()
    }

    /** Um admin apaga a página de um utilizador (dados + nome). */
    fun deleteProfile(uid: String, name: String) {
        // An admin cannot wipe their own page through this call.
        if (_me.value?.isAdmin != true || uid == _me.value?.uid) return
        scope.launch { deleteProfileAction(uid, name) }
    }

    /** Pede um aviso push para a pessoa, fora da thread principal. */
    internal fun pingPush(kind: String, to: String) { scope.launch(Dispatchers.IO) { pushPing(kind, to) } }

    // ===== Conta =====

    /** Apaga a conta do Authentication com este uid, fora da thread principal. */
    internal suspend fun deleteAuthAccount(uid: String): String? = withContext(Dispatchers.IO) { deleteAuthAccountOf(uid) }

    /** O próprio utilizador apaga a sua conta. Pede a palavra-passe para confirmar. */
    suspend fun deleteMyAccount(pass: String): String? {
        val u = auth.currentUser ?: return "Sem sessão iniciada"
        val m = _me.value ?: return "Sem sessão iniciada"
        // Admin accounts are refused before the password check.
        if (m.isAdmin) return "A conta de admin não pode ser apagada aqui"
        try {
            // Reautenticar para confirmar a posse da conta.
            u.reauthenticate(EmailAuthProvider.getCredential(u.email ?: "", pass)).await()
        } catch (_: Exception) { return "Palavra-passe errada" }
        // 1) Apaga os dados (o nome e o perfil por último).
        try {
            // The data goes before the auth account. Deleting the auth user first would leave the
            // data behind with no session able to run these deletes.
            wipe(m.uid, m.name, skipNotifs = false)
        } catch (_: Exception) {
            return "Não foi possível apagar tudo. Confirma o índice de comentários no Firebase."
        }
        // 2) Apaga o acesso
        try { u.delete().await() } catch (_: Exception) { return "Não foi possível apagar tudo. Confirma o índice de comentários no Firebase." }
        return null
    }

    // ===== Agenda (só o admin) =====

    /** Anuncia um evento na agenda. */
    fun announce(title: String, date: String, place: String) {
        if (_me.value?.isAdmin != true) return
        scope.launch { announceOf(title, date, place) }
    }

    internal suspend fun announceOf(title: String, date: String, place: String) {
        try {
            db.collection("events").add(mapOf("title" to title, "date" to date, "place" to place,
                "ts" to FieldValue.serverTimestamp())).await()
            // Push goes out only after the event is stored.
            push("Novo evento: $title", "$date · $place")
        } catch (e: Exception) { }
    }

    /** apaga a CONTA no servidor (o site). devolve null se correu bem,
     *  senão a mensagem de erro. */
    internal suspend fun deleteAuthAccountOf(uid: String): String? = withContext(Dispatchers.IO) {
        try {
            val user = auth.currentUser ?: return@withContext "Sem sessão iniciada"
            // Passing false reuses the cached ID token unless it has expired.
            val token = user.getIdToken(false)?.await()?.token
                ?: return@withContext "Sem sessão iniciada"
            val c = URL("$api/apagar-conta")
                .openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Authorization", "Bearer $token")
            c.setRequestProperty("Content-Type", "application/json")
            try {
                c.outputStream.use {
                    it.write(JSONObject().put("uid", uid).toString()
                        .toByteArray(Charsets.UTF_8))
                }
                val code = c.responseCode
                val stream = if (code in 200..299) c.inputStream else c.errorStream
                // errorStream can be null, so the body is read as an empty string.
                val txt = stream?.bufferedReader()?.use { it.readText() } ?: ""
                if (code !in 200..299)
                    // The error body may not be JSON or may lack "erro"; then the message falls back
                    // to the status, e.g. "erro 403".
                    runCatching { JSONObject(txt).optString("erro") }
                        .getOrNull()?.takeIf { it.isNotBlank() } ?: "erro $code"
                else null
            } finally {
                c.disconnect()
            }
        } catch (e: Exception) { "sem ligação ao servidor" }
    }

    /** Apaga um evento da agenda. */
    fun deleteEvent(id: String) {
        if (_me.value?.isAdmin != true) return
        db.collection("events").document(id).delete()
    }

    /** Pede ao servidor de notificações um aviso para os telemóveis, fora da thread principal. */
    internal suspend fun push(title: String, body: String) {
        withContext(Dispatchers.IO) { pushNotice(title, body) }
    }

    /** Marca as notificações como lidas, no Firestore e no instante guardado nas preferências. */
    fun markNotificationsRead() {
        val now = System.currentTimeMillis()
        // The seen instant marks events as read on this device only. It is stored in preferences
        // so it survives a restart.
        _seen.value = now
        prefs?.edit()?.putLong("seen", now)?.apply()
        // Personal notifications are marked read one document at a time, only those still unread.
        _notifs.value.filter { it.unread }.forEach { db.collection("notifs").document(it.id).update("read", true) }
    }

    // ===== Notificações em background =====

    /** Regista (ou atualiza) o token FCM deste aparelho em tokens/{token}. */
    fun registerToken() { scope.launch { registerTokenOf() } }

    fun saveToken(t: String) {
        val u = auth.currentUser ?: return
        // The token is the document id, so saving the same token again overwrites it instead of
        // adding a copy.
        db.collection("tokens").document(t).set(
            mapOf("t" to t, "uid" to u.uid, "ts" to FieldValue.serverTimestamp())
        )
    }
}
