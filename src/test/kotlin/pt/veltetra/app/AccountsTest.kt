package pt.veltetra.app

import androidx.compose.ui.test.*
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import pt.veltetra.app.data.Repository

class AccountsTest : AppTest() {
    private val db get() = FirebaseFirestore.getInstance()
    private fun ref(p: String) = db.collection(p.substringBefore('/')).document(p.substringAfter('/'))
    private fun doc(p: String) = ref(p).get().result
    private val token get() = FirebaseMessaging.getInstance().token.result
    private fun button(label: String) = ui.onAllNodes(hasText(label) and hasClickAction()).onLast()

    private fun drawer(item: String) {
        ui.onNodeWithContentDescription("Menu").performClick()
        button(item).performClick()
    }

    private fun type(field: String, text: String) = ui.onNode(hasSetTextAction() and hasText(field)).performTextReplacement(text)

    private fun fill(email: String, pass: String, name: String? = null) {
        name?.let { type("Nome de utilizador", it) }
        type("Email", email); type("Senha", pass)
    }

    private fun shows(text: String) = ui.onNodeWithText(text).assertExists()

    @Test
    fun createAccount() {
        val taken = unique("tk"); register(taken); Repository.logout()
        val name = unique("Ana.")
        drawer("Criar conta")
        for ((input, error) in listOf(
            listOf("a b", "$name@mail.example", "segredo1") to "Nome inválido (3–20: letras, números . _ -)",
            listOf("al", "$name@mail.example", "segredo1") to "Nome inválido (3–20: letras, números . _ -)",
            listOf(name, "$name@mail.example", "curta") to "A palavra-passe precisa de 6 ou mais caracteres",
            listOf(taken.uppercase(), "$name@mail.example", "segredo1") to "Esse nome já está em uso",
            listOf(name, "$taken@mail.example", "segredo1") to "Esse email já tem conta",
        )) {
            fill(input[1], input[2], input[0]); button("Criar conta").performClick()
            shows(error)
        }
        fill("$name@mail.example", "segredo1", name); button("Criar conta").performClick()
        ui.onNodeWithText("Nome de utilizador").assertDoesNotExist()
        val uid = Repository.me.value!!.uid
        assertEquals(uid, doc("usernames/${name.lowercase()}").getString("uid"))
        assertEquals(name, doc("users/$uid").getString("name"))
        ui.onNodeWithContentDescription("Menu").performClick()
        button("Sair").assertExists()
    }

    @Test
    fun signIn() {
        val name = unique("in"); val uid = register(name); Repository.logout()
        ref("roles/$uid").set(mapOf("admin" to true))
        drawer("Entrar")
        fill("$name@mail.example", "errada12"); button("Entrar").performClick()
        shows("Email ou palavra-passe errados")
        fill("$name@mail.example", "segredo1"); button("Entrar").performClick()
        ui.onNodeWithText("Senha").assertDoesNotExist()
        assertEquals(name, Repository.me.value!!.name)
        assertTrue(Repository.me.value!!.isAdmin)
    }

    @Test
    fun resetPassword() {
        val name = unique("rp"); register(name); Repository.logout()
        drawer("Entrar")
        button("Esqueceu-se da senha?").performClick()
        shows("Escreve primeiro o teu email")
        type("Email", "$name@mail.example"); button("Esqueceu-se da senha?").performClick()
        shows("Enviámos-te um email para escolheres uma senha nova.")
        assertEquals(FirebaseAuth.ResetMail("$name@mail.example", "pt"), FirebaseAuth.getInstance().sentResetMails.last())
    }

    @Test
    fun signOut() {
        val other = register(unique("so"))
        register(unique("so"))
        runBlocking { Repository.setFollow(other, true) }
        assertTrue(doc("tokens/$token").exists())
        assertEquals(setOf(other), Repository.following.value)
        drawer("Sair")
        assertFalse(doc("tokens/$token").exists())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(Repository.me.value)
        assertTrue(Repository.following.value.isEmpty())
        ui.onNodeWithContentDescription("Menu").performClick()
        button("Entrar").assertExists(); button("Criar conta").assertExists()
    }

    @Test
    fun deleteMyAccount() {
        val adm = unique("ad"); admin(adm)
        val other = unique("ot"); val oid = register(other)
        Repository.addPost("dele", "x")
        val name = unique("me"); val uid = register(name)
        Repository.addPost("meu", "y")
        Repository.addStory("🌿", "s", "t", null)
        runBlocking {
            Repository.setFollow(oid, true)
            Repository.sendMessage(oid, "olá")
        }
        Repository.addComment(db.collection("posts").whereEqualTo("uid", oid).get().result.documents[0].id, "comentário")
        db.collection("notifs").add(mapOf("to" to uid, "text" to "n"))
        ui.onNodeWithText("Conta").performClick()
        button("Apagar a minha conta").performClick()
        type("Palavra-passe", "errada12"); button("Apagar").performClick()
        shows("Palavra-passe errada")
        type("Palavra-passe", "segredo1"); button("Apagar").performClick()
        ui.onNodeWithText("Apagar a tua conta?").assertDoesNotExist()
        assertNull(Repository.me.value)
        assertNull(FirebaseAuth.getInstance().currentUser)
        for ((coll, field) in listOf("posts" to "uid", "stories" to "uid", "follows" to "a", "tokens" to "uid", "notifs" to "to"))
            assertEquals(coll, 0, db.collection(coll).whereEqualTo(field, uid).get().result.size())
        assertEquals(0, db.collectionGroup("comments").whereEqualTo("uid", uid).get().result.size())
        assertEquals(0, db.collectionGroup("messages").whereEqualTo("from", uid).get().result.size())
        assertFalse(doc("usernames/${name.lowercase()}").exists() || doc("users/$uid").exists())
        assertEquals("Email ou palavra-passe errados", runBlocking { Repository.login("$name@mail.example", "segredo1") })
        login(adm)
        button("Apagar a minha conta").performClick()
        type("Palavra-passe", "segredo1"); button("Apagar").performClick()
        shows("A conta de admin não pode ser apagada aqui")
    }

    @Test
    fun pushTokenFollowsTheSignedInUser() {
        val name = unique("tk"); val uid = register(name); Repository.logout()
        ref("tokens/$token").set(mapOf("uid" to "outro"))
        drawer("Entrar")
        fill("$name@mail.example", "segredo1"); button("Entrar").performClick()
        assertEquals(uid, doc("tokens/$token").getString("uid"))
    }
}
