/*
 * Covers one's own and other people's profile pages: bio and photo editing, the private switch,
 * follow lists, following and withdrawing, messaging, and the admin's profile management. Users
 * are created and switched with AppTest helpers, and actions go through the UI. Results are
 * confirmed in the Firestore collections users, follows, notifs and chats and in SiteApi.pushes.
 * waitFor and pushed poll because pushes and toasts arrive off the test thread.
 */
package pt.veltetra.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pt.veltetra.app.data.Repository
import site.SiteApi
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

class ProfilesTest : AppTest() {
    private val db get() = FirebaseFirestore.getInstance()
    private fun doc(uid: String) = db.collection("users").document(uid).get().result

    private fun tap(m: SemanticsMatcher) { ui.onAllNodes(m and hasClickAction()).onLast().performClick(); ui.waitForIdle() }
    private fun tap(text: String) = tap(hasText(text))
    private fun see(text: String) = ui.onNodeWithText(text).assertExists()
    /**
     * Finds a profile through the Chat search, advancing the clock 400 ms before choosing the row
     * that shows both the name and Ver perfil.
     */
    private fun open(name: String) {
        tap("Chat"); ui.onNode(hasSetTextAction()).performTextInput(name)
        ui.mainClock.advanceTimeBy(400); tap(hasText(name) and hasText("Ver perfil"))
    }
    /**
     * Runs up to 50 rounds of idle wait plus check, sleeping 100 ms after each miss, and returns
     * whether the check ever passed.
     */
    private fun waitFor(ok: () -> Boolean) = (1..50).any { ui.waitForIdle(); ok() || run { Thread.sleep(100); false } }
    /**
     * A push matches only when its fields are exactly these two entries.
     */
    private fun pushed(kind: String, to: String) = waitFor { SiteApi.pushes.any { it.fields == mapOf("kind" to kind, "to" to to) } }
    // The admin's list holds the first 100 profiles by id; the run's other tests add many.
    private fun listed(prefix: String): Pair<String, String> {
        while (true) {
            // Each attempt registers a new user, so several may be created before one falls within
            // the first 100 ids.
            val n = unique(prefix); val u = register(n)
            if (db.collection("users").limit(100).get().result.documents.any { it.id == u }) return n to u
        }
    }

    @Test
    fun myPageShowsAndEditsBioAndPhoto() {
        val me = unique("ana"); val uid = register(me); Repository.addPost("Olá", "primeiro")
        tap("Conta")
        // The single post added above is counted as 1 next to posts.
        see(me); see("A"); see("Sem biografia."); ui.onNode(hasText("1") and hasAnySibling(hasText("posts"))).assertExists()
        // 170 characters are typed and the counter reads 160/160, so input is capped at 160.
        tap("Editar perfil"); ui.onNode(hasSetTextAction()).performTextInput("x".repeat(170))
        ui.onNodeWithText("160/160").assertExists()
        // Cancelling discards the draft bio.
        tap("Cancelar"); see("Sem biografia.")
        tap("Editar perfil"); ui.onNode(hasSetTextAction()).performTextInput("Leitora")
        ui.onNode(hasSetTextAction()).assert(hasText("Leitora"))
        tap("Escolher foto")
        val png = File.createTempFile("avatar", ".png").apply { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", this) }
        // The picker is launched for a result with ACTION_GET_CONTENT, and the test answers with a
        // 4 by 4 PNG file uri.
        val req = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        shadowOf(activity).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        tap("Guardar")
        see("Leitora"); ui.onNodeWithContentDescription(me).assertExists()
        assertEquals("Leitora", doc(uid).getString("bio"))
        // The saved avatar is a data:image uri.
        assertTrue(doc(uid).getString("avatar")!!.startsWith("data:image"))
    }

    @Test
    fun privateSwitchTurnsFollowsIntoRequests() {
        val a = unique("priv"); val aUid = register(a)
        val b = unique("bob"); register(b)
        // The only toggleable node on Conta is the private switch.
        login(a); tap("Conta"); ui.onNode(isToggleable()).performClick(); ui.waitForIdle()
        assertEquals(true, doc(aUid).getBoolean("priv")); see("$a \uD83D\uDD12")
        login(b); open(a)
        // b does not follow a, so a's posts are hidden and only a request button is offered.
        see("Perfil privado. Segue para ver as postagens.")
        tap("Pedir para seguir"); see("Pedido enviado")
        // Requesting sends a request push to a.
        assertTrue(pushed("request", aUid))
        tap("Fechar"); login(a); tap("Alertas"); tap(hasText("Avisos", substring = true))
        see("Pedidos para te seguir (1)"); see(b)
    }

    @Test
    fun followCountsOpenListsAndTheirPeople() {
        val a = unique("ana"); val aUid = register(a)
        val b = unique("bob"); register(b); runBlocking { Repository.setFollow(aUid, true) }
        login(a); tap("Conta")
        // b follows a, so a has one follower; opening b from that list shows that b follows a and
        // offers to follow back.
        tap(hasText("1") and hasText("seguidores")); tap(hasText(b) and hasText("@$b"))
        see("Seguir de volta"); see("Esta pessoa segue-te")
        // b follows one person, a; opening a from that list leaves exactly one Enviar msg on
        // screen.
        tap(hasText("1") and hasText("a seguir")); tap(hasText(a) and hasText("@$a"))
        ui.onAllNodesWithText("Enviar msg").assertCountEquals(1)
        tap("Fechar")
        Repository.logout(); ui.waitForIdle()
        // Once logged out, Seguir only shows a toast asking the user to sign in.
        tap("Seguir"); assertEquals("Entra primeiro no menu (☰) para seguir", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anotherPageFollowsWithdrawsAndOpensTheChat() {
        val c = unique("cris"); val cUid = register(c); Repository.addPost("Post da Cris", "texto")
        val b = unique("bob"); val bUid = register(b)
        // c follows b first, so b's button reads Seguir de volta.
        login(c); runBlocking { Repository.setFollow(bUid, true) }
        login(b); open(c)
        see("Post da Cris")
        // Following back makes the follow mutual and sends c both a follow push and a notice.
        tap("Seguir de volta"); see("A seguir ✓"); see("Seguem-se mutuamente")
        assertTrue(pushed("follow", cUid))
        assertTrue(db.collection("notifs").whereEqualTo("to", cUid).get().result.documents.any { it.getString("text") == "$b começou a seguir-te" })
        // Tapping again withdraws the follow, and the follow document from b to c is gone.
        tap("A seguir ✓"); see("Seguir de volta")
        assertFalse(db.collection("follows").document("${bUid}_$cUid").get().result.exists())
        tap("Enviar msg"); ui.onNode(hasSetTextAction() and hasText("Message")).performTextInput("Olá")
        tap("Send")
        // The chat id is both uids sorted and joined by an underscore, and its last field holds
        // the latest text.
        assertEquals("Olá", db.collection("chats").document(listOf(bUid, cUid).sorted().joinToString("_")).get().result.getString("last"))
    }

    @Test
    fun adminListsViewsAndDeletesProfiles() {
        val adm = unique("adm"); admin(adm)
        // A second admin, whom the list must not show.
        val other = unique("adm"); admin(other)
        // v turns private and posts, and the admin can still see that post through Ver.
        val (v, vUid) = listed("vic"); Repository.setPrivate(true); Repository.addPost("Segredo", "x")
        // g's login account is deleted beforehand, so deleting g can only remove g's data.
        val (g, gUid) = listed("gone"); FirebaseAuth.getInstance().deleteUser(gUid)
        login(adm); tap("Conta")
        see("ADMIN"); see("Gestão de perfis")
        val list = ui.onNode(hasScrollAction())
        // Scrolling to the other admin fails, so admins are left out of the list.
        assertTrue(runCatching { list.performScrollToNode(hasText(other)) }.isFailure)
        list.performScrollToNode(hasText(v)); tap(hasText("Ver") and hasAnySibling(hasText(v)))
        see("Segredo"); tap("Fechar")
        // Cancelling leaves v's user document in place.
        tap(hasText("Apagar") and hasAnySibling(hasText(v))); see("Apagar o perfil de $v?"); tap("Cancelar"); assertTrue(doc(vUid).exists())
        tap(hasText("Apagar") and hasAnySibling(hasText(v))); tap("Apagar")
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Conta apagada por completo." })
        assertFalse(doc(vUid).exists())
        assertNotNull(runBlocking { Repository.login("$v@mail.example", "segredo1") })
        list.performScrollToNode(hasText(g)); tap(hasText("Apagar") and hasAnySibling(hasText(g))); tap("Apagar")
        // For g the data is removed but removing the login fails, and the toast carries that
        // error.
        assertTrue(waitFor { ShadowToast.getTextOfLatestToast() == "Dados apagados, mas o login não: Conta não encontrada" })
        assertFalse(doc(gUid).exists())
    }
}
