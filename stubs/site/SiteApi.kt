// Stand-in for the site's HTTP API (/api/notificar, /api/push, /api/apagar-conta): a local
// server in this JVM that checks the caller's ID token with the Auth stand-in, records the push
// requests (nothing is sent) and deletes logins.
package site

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

object SiteApi {
    /** A push the app asked for: [path] is "notificar" or "push", [uid] the caller, [fields] the JSON body. */
    data class Push(val path: String, val uid: String, val fields: Map<String, Any?>)

    private val recorded = CopyOnWriteArrayList<Push>()
    private var base: String? = null

    /** The pushes asked for so far, oldest first. */
    val pushes: List<Push> get() = recorded.toList()

    /** Starts the server once, on 127.0.0.1 and a free port; returns its base URL, ending in /api. */
    @Synchronized fun start(): String = base ?: run {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/api/") { ex -> ex.use { handle(it) } }
        server.start()
        "http://127.0.0.1:${server.address.port}/api".also { base = it }
    }

    private fun handle(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val caller = token?.let { FirebaseAuth.getInstance().userByToken(it) }
            ?: return reply(ex, 401, "erro", "Sessão inválida ou em falta")
        if (ex.requestMethod != "POST") return reply(ex, 405, "erro", "Método não permitido")
        val body = runCatching { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }.getOrNull()
            ?: return reply(ex, 400, "erro", "Pedido inválido")
        when (val path = ex.requestURI.path.removePrefix("/api/")) {
            "notificar", "push" -> {
                recorded += Push(path, caller.uid, body.keys().asSequence().associateWith { k -> body.opt(k).takeIf { it != JSONObject.NULL } })
                reply(ex, 200, "ok", true)
            }
            "apagar-conta" -> {
                val uid = body.optString("uid").ifEmpty { return reply(ex, 400, "erro", "Falta o uid") }
                val admin = FirebaseFirestore.getInstance().collection("roles").document(caller.uid)
                    .get().result.getBoolean("admin") == true
                when {
                    uid != caller.uid && !admin -> reply(ex, 403, "erro", "Sem permissão")
                    !FirebaseAuth.getInstance().deleteUser(uid) -> reply(ex, 404, "erro", "Conta não encontrada")
                    else -> reply(ex, 200, "ok", true)
                }
            }
            else -> reply(ex, 404, "erro", "Não encontrado")
        }
    }

    private fun reply(ex: HttpExchange, code: Int, key: String, value: Any) {
        val bytes = JSONObject().put(key, value).toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
